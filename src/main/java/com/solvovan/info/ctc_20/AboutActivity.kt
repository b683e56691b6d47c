/*
 * Fills the about screen's one text view with the app name, " v" and the version name the package
 * manager reports for this installed package.
 */
package com.solvovan.info.ctc_20

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * A plain screen with the app's name and version.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_about).text = getString(R.string.app_name) + " v" + version
    }
}
