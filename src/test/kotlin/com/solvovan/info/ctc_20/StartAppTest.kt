/*
 * Drives the app under Robolectric through AppDriver, seeding preferences where a test needs them,
 * and checks the first screen and its first tap, the eula dialog, when the rate prompt appears,
 * and the day/night setting. Every launch goes through launch(), which keeps the newest driver so
 * tearDown destroys it even after a failed assertion.
 */
package com.solvovan.info.ctc_20

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The README's start command: launches the app and prints what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    /**
     * Null until a test launches; each later launch replaces it, so tearDown reaches only the
     * newest driver.
     */
    private var driver: AppDriver? = null

    /**
     * The map carries preference keys and values, such as eula_2.0 or prefDayNightSettings, for
     * the launch to start from.
     */
    private fun launch(prefs: Map<String, Any> = emptyMap()) = AppDriver(prefs).also { driver = it }

    @After
    fun tearDown() {
        // The safe call covers a test that fails before it launches anything.
        driver?.destroy()
    }

    @Test
    fun startShowsToolbarAndFirstScreen() {
        val app = launch()
        val toolbar = app.activity.findViewById<Toolbar>(R.id.tb_main)
        println("Toolbar: " + toolbar.title)
        println("Screen: " + app.current()!!.javaClass.simpleName)
        printTexts(app.current()!!.requireView())
        assertEquals(app.activity.getString(R.string.app_name), toolbar.title)
        assertTrue(app.current() is Fragment_AussInn)

        app.click(R.id.imgbtn_aussen)
        assertTrue(app.current() is Fragment_GewTyp)
        assertEquals("Aussen", app.pref("AUSSINN"))
    }

    @Test
    fun eulaShowsOncePerVersion() {
        // With eula_2.0 set to false the dialog shows on this launch, and OK turns the value to
        // true.
        val app = launch(mapOf("eula_2.0" to false))
        val eula = app.dialog()
        assertEquals("Thread Calculator v2.0", eula.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        app.pressOk()
        assertEquals(true, app.pref("eula_2.0"))
        app.destroy()
        // If this launch built a second dialog, getLatestDialog would return it instead of the
        // first one.
        launch()
        assertSame("no second dialog for the same version", eula, ShadowDialog.getLatestDialog())
    }

    @Test
    fun ratePromptComesAfterEightLaunchesAndADay() {
        val rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0)
        // A count of 6 and a first launch 2 × 86,400,000 = 172,800,000 ms (two days) ago; one
        // launch raises the count to 7, and no prompt shows yet.
        rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit()
        launch().destroy()
        assertEquals(7L, rater.getLong("launch_count", 0))
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)

        // The date goes back to now while the count keeps its value, so any prompt on this launch
        // would come from the count alone.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis()).commit()
        launch().destroy()
        assertFalse("not before a day has passed", ShadowDialog.getLatestDialog()?.isShowing == true)

        // The first launch is two days old again, and the count has had the two earlier launches
        // added, so this launch is expected to prompt.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit()
        val app = launch()
        val prompt = app.dialog()
        assertEquals(app.activity.getString(R.string.txt_rate_title), prompt.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        app.idle()
        assertEquals("later starts the count again", 0L, rater.getLong("launch_count", -1))
    }

    @Test
    fun dayNightSettingIsApplied() {
        // The stored string "3" has to give MODE_NIGHT_YES; the check reads the process-wide
        // default mode, not one activity's mode.
        launch(mapOf("prefDayNightSettings" to "3"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    /**
     * Walks the view tree depth first, and a hidden view is skipped along with all its children.
     * CompoundButton is tested before TextView because it is a TextView too, so a checked switch
     * prints "  label (switch, on)". A view that is neither kind but has a content description
     * prints as a button; any other view prints nothing.
     */
    private fun printTexts(view: View) {
        when {
            view.visibility != View.VISIBLE -> return
            view is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
            view is CompoundButton -> println("  ${view.text} (switch, ${if (view.isChecked) "on" else "off"})")
            view is TextView -> println("  ${view.text}")
            view.contentDescription != null -> println("  ${view.contentDescription} (button)")
        }
    }
}
