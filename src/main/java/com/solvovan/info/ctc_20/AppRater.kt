/*
 * Counts app launches in a private "apprater" preference file and, once both a launch threshold
 * and a time threshold since the first recorded launch are met, shows a dialog asking the user to
 * rate the app. app_launched builds one editor, passes it to the dialog, and applies the counters
 * after the dialog is shown. All three buttons write through that same editor. Rating or declining
 * sets "dontshowagain", so later calls return at once. The neutral button resets the launch
 * counter.
 */
package com.solvovan.info.ctc_20

import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

//****************************************************************
// AppRater
object AppRater {
    private const val DAYS_UNTIL_PROMPT = 1 //Min number of days
    private const val LAUNCHES_UNTIL_PROMPT = 8 //Min number of launches
    private const val APP_NAME = "com.solvovan.info.ctc_20"

    fun app_launched(mContext: Context) {
        val prefs = mContext.getSharedPreferences("apprater", 0)
        if (prefs.getBoolean("dontshowagain", false)) {
            return
        }
        val editor = prefs.edit()

        // Increment launch counter
        val launch_count = prefs.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launch_count)

        // Get date of first launch
        var date_firstLaunch = prefs.getLong("date_firstlaunch", 0)
        // 0 is the default for a missing key, so it means no first-launch time is stored yet. The
        // time saved here is not changed later.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            editor.putLong("date_firstlaunch", date_firstLaunch)
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Both conditions must hold. Example: the 8th launch two hours after the first shows
            // nothing and the count keeps rising. The first launch at least 86,400,000 ms after
            // the first one then shows the dialog.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    DAYS_UNTIL_PROMPT * 86400000L) {
                showRateDialog(mContext, editor)
            }
        }
        // show() does not wait for a button, so the incremented count is applied here first. A
        // later button press writes again through the same editor and commits synchronously.
        editor.apply()
    }

    private fun showRateDialog(mContext: Context, editor: SharedPreferences.Editor?) {

        val builder = getRateDialogBuilder(mContext, editor)
        // Only the counter is reset and the first-launch time is kept, so eight more launches are
        // needed while the day condition stays met.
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

    private fun getRateDialogBuilder(mContext: Context, editor: SharedPreferences.Editor?): AlertDialog.Builder {
        val builder: AlertDialog.Builder = AlertDialog.Builder(mContext)
        // Not cancelable, so the dialog closes only through one of its buttons.
        builder.setCancelable(false)
        builder.setTitle(R.string.txt_rate_title)
        builder.setMessage(R.string.txt_rate_app2)

        builder.setPositiveButton(R.string.txt_rate_app1) { dialog, _ ->
            mContext.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$APP_NAME")
                )
            )
            editor?.putBoolean("dontshowagain", true)
            editor?.commit()
            dialog.dismiss()
        }
        return builder
    }
}
