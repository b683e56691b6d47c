/*
 * Shows a dialog with the app name, version and two text resources once per version name, tracked
 * in default shared preferences; only pressing OK records it, so otherwise it reappears on the
 * next show call.
 */
package com.solvovan.info.ctc_20

import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager

class SimpleEula(private val mActivity: Activity) {
    private val packageInfo: PackageInfo
        get() {
            return mActivity.packageManager.getPackageInfo(mActivity.packageName, PackageManager.GET_ACTIVITIES)
        }

    fun show() {
        val packageInfo: PackageInfo
        try {
            packageInfo = this.packageInfo
        } catch (e: PackageManager.NameNotFoundException) {
            // Failure to look up the app's own package becomes an unchecked exception that reaches
            // the caller of show.
            throw RuntimeException(e)
        }
        // A version name of 2.1 gives eula_2.1, so each new version name starts unconfirmed.
        val eulaKey = "eula_" + packageInfo.versionName
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
        // Shown once per version: the flag below is set when this version's dialog is confirmed.
        if (sp.getBoolean(eulaKey, false)) return
        // Show the Eula
        val title =
            mActivity.getString(R.string.app_name) + " v" + packageInfo.versionName
        // trimIndent strips the shared indentation, leaving update text, a blank line, then EULA
        // text.
        val message = """
             ${mActivity.getString(R.string.txt_update)}
             
             ${mActivity.getString(R.string.txt_eula)}
             """.trimIndent()

        AlertDialog.Builder(mActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialogInterface, which ->
                // Mark this version as read.
                val editor = sp.edit()
                editor.putBoolean(eulaKey, true)
                // apply writes to disk in the background, but later getBoolean calls already see
                // the new value.
                editor.apply()
                dialogInterface.dismiss()
            }.create().show()
    }
}
