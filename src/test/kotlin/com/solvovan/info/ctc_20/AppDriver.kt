/*
 * Drives the real MainActivity under Robolectric. The constructor seeds the default preferences,
 * builds and sets up the activity, then drains the main looper. Each action clicks, types or
 * presses and then idles the looper, so the fragment transactions and dialogs it triggers have run
 * before the test checks anything. Reads go to views by id, to the latest dialog or to the
 * preference map.
 */
package com.solvovan.info.ctc_20

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity as a user would and drives its screens; destroy() ends the run. */
class AppDriver(prefs: Map<String, Any> = emptyMap()) {
    private val controller: ActivityController<MainActivity>
    val activity: MainActivity

    init {
        val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        editor.putBoolean("eula_2.0", true)
        // eula_2.0 is written before the caller's entries, so a map entry for that key wins.
        // Values other than Boolean, Int and Long are stored as their text, so 1.5 becomes "1.5".
        for ((key, value) in prefs) when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        // commit finishes before the activity is built, and MainActivity reads these preferences
        // in onCreate.
        editor.commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun pickListItem(listId: Int, label: String) {
        val list = activity.findViewById<ListView>(listId)
        // first throws when no item's text equals the label, which fails the test at once.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // The row view comes from the adapter, not the screen, so an item scrolled out of view can
        // still be clicked.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * Values come back as stored, so a double kept as long bits arrives as a Long that the caller
     * must decode.
     */
    fun pref(key: String): Any? = PreferenceManager.getDefaultSharedPreferences(activity).all[key]

    fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** The dialog shown last (androidx AlertDialog). */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun pressOk() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Fills the custom thread entry (nominal, core, pitch, angle) and presses OK. */
    fun enterCustomThread(vararg values: String) {
        // zip stops at the shorter list, so passing fewer than four values leaves the remaining
        // fields as they were.
        listOf(R.id.ed_custom_nenn, R.id.ed_custom_kern, R.id.ed_custom_steig, R.id.ed_custom_winkel)
            .zip(values) { id, text -> dialog().findViewById<EditText>(id)!!.setText(text) }
        pressOk()
    }

    /** Title, major, major, pitch, pitch, minor, minor of the limits screen ("" where hidden). */
    fun limitsShown(): List<String> = listOf(
        R.id.tv_anzeige_gewaehlt_2, R.id.tv_aussen_max_erg, R.id.tv_aussen_min_erg, R.id.tv_flanken_max_erg,
        R.id.tv_flanken_min_erg, R.id.tv_kern_max_erg, R.id.tv_kern_min_erg
    ).map { activity.findViewById<TextView>(it) }
        .map { if (it.visibility == View.VISIBLE) it.text.toString().substringBefore(" mm").trim() else "" }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    fun destroy() {
        controller.pause().stop().destroy()
    }
}
