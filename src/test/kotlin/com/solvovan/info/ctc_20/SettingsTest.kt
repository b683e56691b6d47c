/*
 * Opens UserSettingActivity from the main menu and checks it through its PreferenceFragmentCompat.
 * Every preference's summary, title and edit input type is read from that fragment, and list and
 * text entries are changed through their dialogs. The notes shown after a change are collected
 * from every dialog shown so far, so their order is the order they appeared in. The last test
 * closes the settings and walks back through the main screens to check that inch output and
 * chamfer size reach the limits and chamfer values.
 */
package com.solvovan.info.ctc_20

import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** UserSettingActivity from MainActivity's menu: summaries, input types, notes, and the results after a change. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh driver.
     */
    private val app = AppDriver()
    private lateinit var settings: ActivityController<UserSettingActivity>
    private lateinit var screen: PreferenceFragmentCompat

    @After
    fun tearDown() = app.destroy()

    private fun openSettings() {
        shadowOf(app.activity).clickMenuItem(R.id.action_settings)
        // Robolectric only records the started intent, so the settings activity is built from it
        // and set up here.
        settings = Robolectric.buildActivity(UserSettingActivity::class.java, shadowOf(app.activity).nextStartedActivity).setup()
        app.idle()
        // The preference fragment sits in android.R.id.content of the settings activity.
        screen = settings.get().supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
    }

    private fun pref(key: String) = screen.findPreference<Preference>(key)!!

    /**
     * Clicks the preference and returns the dialog it opened.
     */
    private fun open(key: String): AlertDialog {
        pref(key).performClick()
        app.idle()
        return app.dialog()
    }

    private fun pickListEntry(key: String, position: Int) {
        val list = open(key).listView
        // Tapping a row in a list preference selects it and closes the dialog.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        app.idle()
    }

    private fun enter(key: String, text: String) {
        open(key).findViewById<EditText>(android.R.id.edit)!!.setText(text)
        app.pressOk()
    }

    /**
     * Collects the message of every AlertDialog shown so far. Dialogs with no message view or an
     * empty message are skipped.
     */
    private fun notes() = ShadowDialog.getShownDialogs().mapNotNull {
        (it as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.ifEmpty { null }
    }

    @Test
    fun summariesShowTheValuesNumericFieldsTakeNumbersAndAChangeAsksForARestart() {
        openSettings()
        val summaries = mapOf("prefMMINCHAusgabe" to "mm", "prefDayNightSettings" to "Follow system",
            "prefUsethdimensions" to "Theoretical dimensions", "prefSchlichtschnitte" to "1",
            "prefSchlichtspantiefe" to "0.1", "prefSicherheitsabstand" to "1.0", "prefDeepFirstCut" to "100",
            "prefNPTeinlauf" to "2.0", "prefSizeNcChampfer" to "1.0")
        // The key is passed as the message, so a failure names the preference.
        for ((key, summary) in summaries) assertEquals(key, summary, pref(key).summary)
        assertEquals("Finishing allowance in mm", pref("prefSchlichtspantiefe").title)

        val decimal = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val types = mapOf("prefNPTeinlauf" to decimal, "prefNPTauslauf" to decimal, "prefSchlichtspantiefe" to decimal,
            "prefSicherheitsabstand" to decimal, "prefSizeNcChampfer" to decimal, "prefDeepFirstCut" to InputType.TYPE_CLASS_NUMBER)
        for ((key, type) in types) {
            assertEquals(key, type, open(key).findViewById<EditText>(android.R.id.edit)!!.inputType)
            // Each edit dialog is cancelled, so checking the input types changes no value and
            // shows no note.
            app.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            app.idle()
        }
        assertEquals(emptyList<String>(), notes())

        pickListEntry("prefSchlichtschnitte", 2)
        assertEquals("2", pref("prefSchlichtschnitte").summary)
        // Changing the finishing passes shows a restart note.
        assertEquals(listOf(app.activity.getString(R.string.txt_restart_app)), notes())
    }

    @Test
    fun inchAndChamferSizeChangesReachTheLimitsAndTheChamferScreen() {
        openSettings()
        pickListEntry("prefMMINCHAusgabe", 1)
        assertEquals("inch", pref("prefMMINCHAusgabe").summary)
        val restart = app.activity.getString(R.string.txt_restart_app)
        // Switching to inch first shows the mm/inch note, then the restart note.
        assertEquals(listOf(app.activity.getString(R.string.txt_reset_mminch), restart), notes())
        enter("prefSizeNcChampfer", "2")
        assertEquals("2", pref("prefSizeNcChampfer").summary)
        assertEquals(restart, notes().last())
        // The settings activity is closed before the main activity is used again.
        settings.pause().stop().destroy()

        app.activity.findViewById<SwitchCompat>(R.id.switch1).isChecked = true
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, "ISO M")
        app.pickListItem(R.id.listview_gewindenenn, "M10")
        // 9.968 mm, mean 9.85 mm, radius 0.2165 mm, depth (9.968 - 8.128) / 2 mm
        assertEquals("max 0.3924 inch", app.text(R.id.tv_aussen_max_erg))
        assertEquals("mean 0.3878 inch", app.text(R.id.tv_aussen_mittel_erg))
        assertEquals("0.0085 inch", app.text(R.id.tv_btm_rinfo))
        assertEquals("0.0362", app.text(R.id.tv_gewt))

        app.click(R.id.fab_nc_code)
        app.click(R.id.btn_load)
        // L1 is the chamfer size times the pitch. The pitch is 1.5 mm = 0.0591 inch, so L1 is 2 x
        // 0.0591 = 0.1181, which is 3 mm.
        assertEquals("L1=2x0.0591", app.text(R.id.tv_l1))
        assertEquals("0.1181", app.text(R.id.edtxt_l1))
        assertEquals("0.3878", app.text(R.id.edtxt_d1))
    }
}
