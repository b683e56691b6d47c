/*
 * Works like the rate prompt but with its own "donaterater" preference file and higher thresholds,
 * and it offers removing ads instead of rating. app_launched counts launches and records the
 * first-launch time. After 12 launches and 4 days it shows a non-cancelable dialog that shares its
 * editor. The positive button opens the billing screen and, like declining, sets "dontshowagain".
 * The neutral button resets the launch count.
 */
package com.solvovan.info.ctc_20

import android.content.Context
import android.content.SharedPreferences

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

//****************************************************************
// DonateRater
object DonateRater {
    private const val DAYS_UNTIL_PROMPT = 4 //Min number of days
    private const val LAUNCHES_UNTIL_PROMPT = 12 //Min number of launches

    fun app_launched(mContext: Context) {
        val prefs = mContext.getSharedPreferences("donaterater", 0)
        if (prefs.getBoolean("dontshowagain", false)) {
            return
        }
        val editor = prefs.edit()

        // Increment launch counter
        val launch_count = prefs.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launch_count)

        // Get date of first launch
        var date_firstLaunch = prefs.getLong("date_firstlaunch", 0)
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            editor.putLong("date_firstlaunch", date_firstLaunch)
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Four days is 345,600,000 ms. Once that time has passed, every launch with a count of
            // 12 or more shows the dialog until a button resets the count or stops the prompts.
            if (System.currentTimeMillis() >= date_firstLaunch +
                DAYS_UNTIL_PROMPT * 86400000L) {
                showDonateDialog(mContext, editor)
            }
        }
        // The dialog does not block, so the incremented count is applied before any button writes
        // through the same editor.
        editor.apply()
    }

    private fun showDonateDialog(mContext: Context, editor: SharedPreferences.Editor?) {

        val builder: AlertDialog.Builder = AlertDialog.Builder(mContext)
        builder.setCancelable(false)
        builder.setTitle(R.string.txt_donate_title)
        builder.setMessage(R.string.txt_donate_info)
        builder.setPositiveButton(R.string.txt_remove_ads) { dialog, _ ->
            startDonate(mContext)
            editor?.putBoolean("dontshowagain", true)
            editor?.commit()
            dialog.dismiss()
        }
        // Resetting to 0 means twelve more launches before the next prompt. The first-launch time
        // stays, so the day condition is already met by then.
        builder.setNeutralButton(R.string.txt_rate_app3) { dialog, _ ->
            editor?.putLong("launch_count", 0L)
            editor?.commit()
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.txt_rate_app4) { dialog, _ ->
            editor?.putBoolean("dontshowagain", true)
            editor?.commit()
            dialog.dismiss()
        }

        builder.create()
        builder.show()
    }

    private fun startDonate(mContext: Context) {
        // The context must be a FragmentActivity, or this cast throws.
        val activity = mContext as FragmentActivity
        // The top back-stack entry is popped before BillingFragment replaces the container.
        activity.supportFragmentManager.popBackStack()
        val fragmentTransaction = activity.supportFragmentManager.beginTransaction()

        fragmentTransaction.replace(R.id.fragment_container, BillingFragment())
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // Adding the new transaction to the back stack lets Back leave the billing screen.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }
}
