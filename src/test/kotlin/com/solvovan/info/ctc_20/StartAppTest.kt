package com.solvovan.info.ctc_20

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: launches the app and prints what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    private val app = AppDriver()

    @After
    fun tearDown() = app.destroy()

    @Test
    fun startShowsToolbarAndFirstScreen() {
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
