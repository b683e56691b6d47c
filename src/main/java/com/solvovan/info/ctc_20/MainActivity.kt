/*
 * Hosts the single fragment container that every screen replaces. It applies the stored day or
 * night mode, sets up the toolbar and a NavController bound to that container, and on a fresh
 * start shows the first screen and the start-up prompts. It also keeps the billing service and,
 * unless the user is premium, the ad service, and calls destroy on both when the activity ends.
 */
package com.solvovan.info.ctc_20

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager

class MainActivity : AppCompatActivity() {
    private var mBillingService: MyBillingService? = null
    private var mAddService: MyAddService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        PreferenceManager.setDefaultValues(this, R.xml.settings, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // prefDayNightSettings: "1" follows the system, "2" day, "3" night
        AppCompatDelegate.setDefaultNightMode(
            when (prefs.getString("prefDayNightSettings", "1")) {
                "2" -> AppCompatDelegate.MODE_NIGHT_NO
                "3" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
        // The night mode is set before super.onCreate, so the delegate applies it while the
        // activity is created.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.tb_main))

        // Gives fragment_container a NavController, so Fragment_nc_Code's info item can navigate
        val navController = NavController(this).apply {
            navigatorProvider.addNavigator(PlaceholderNavigator())
            // These navigators are registered before setGraph because the graph's destinations
            // need navigators of these names.
            navigatorProvider.addNavigator(PlainFragmentNavigator(supportFragmentManager, R.id.fragment_container))
            setGraph(R.navigation.nav_graph)
        }
        Navigation.setViewNavController(findViewById<View>(R.id.fragment_container), navController)

        // A restored activity skips this block: the FragmentManager brings back the current screen
        // and back stack, and the prompts don't show again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, Fragment_AussInn())
                .commit()
            SimpleEula(this).show()
            AppRater.app_launched(this)
            DonateRater.app_launched(this)
        }
        mBillingService = MyBillingService.getInstance(this)
        // With MISPREMIUM true, mAddService stays null and the ?. call in onDestroy skips it.
        if (!prefs.getBoolean("MISPREMIUM", false)) mAddService = MyAddService.getInstance(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, UserSettingActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        mBillingService?.destroy()
        mAddService?.destroy()
    }
}
