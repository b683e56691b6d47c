/*
 * Walks each input route from the thread-type list to its end screen through AppDriver, checking
 * the preferences written on the way and the text shown at the end. ISO M and the custom thread
 * reach G-code on Fragment_Ergebnisse, while ISO MF and UN custom go on to the limits on
 * Fragment_Toleranzen. The last test feeds each route an empty or invalid entry and checks that it
 * stops with a message.
 */
package com.solvovan.info.ctc_20

import android.content.DialogInterface
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the type list through the entries and the machining values to results and limits. */
@RunWith(RobolectricTestRunner::class)
class InputRoutesTest {
    private val app = AppDriver()

    @After
    fun tearDown() = app.destroy()

    private fun dialogField(id: Int, text: String) = app.dialog().findViewById<EditText>(id)!!.setText(text)

    private fun dialogMessage() = app.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Fragment_AnzDurch with its values, then "next". */
    private fun machiningValues(passes: Int = 6) {
        assertTrue(app.current() is Fragment_AnzDurch)
        // The picker value is set directly and the thread length is typed as -20, which the G-code
        // later shows as Z-20.0.
        app.activity.findViewById<NumberPicker>(R.id.np_anzdurch).value = passes
        app.type(R.id.ed_gewlaenge, "-20")
        app.click(R.id.btn_anzdurch_next)
    }

    private fun gCode() = app.text(R.id.tvISOCode)

    @Test
    fun isoMSizeReachesTheGCode() {
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, "ISO M")
        app.pickListItem(R.id.listview_gewindenenn, "M10")
        // Picking M10 stores its pitch 1.5, which the G-code later shows as F1.5.
        assertEquals("1.5", app.pref("STEIGUNG"))
        machiningValues()
        assertTrue(app.current() is Fragment_Ergebnisse)
        assertEquals(6, app.pref("ANZDURCH"))
        assertEquals(-20.0, java.lang.Double.longBitsToDouble(app.pref("GEWLAENGE") as Long), 0.0)
        assertTrue(gCode(), gCode().contains("Z-20.0") && gCode().contains("F1.5"))
    }

    @Test
    fun isoMfWithClass6gReachesTheLimits() {
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, "ISO MF")
        dialogField(R.id.ed_mf_nenn, "20")
        // OK takes the nominal 20 with the preselected pitch 1.5, hence "20x1.5" in the limits
        // title.
        app.pressOk()
        assertTrue(app.current() is Fragment_MFTol)
        assertEquals("1.5", app.pref("STEIGUNG"))
        // Pressing next without touching the class stores "6", the 6 of "6g".
        app.click(R.id.btn_mftol_next)
        assertEquals("6", app.pref("prefmTolKlasse1"))
        machiningValues()
        app.click(R.id.btn_ergebnisse_next)
        assertTrue(app.current() is Fragment_Toleranzen)
        assertTrue(app.text(R.id.tv_anzeige_gewaehlt_2), app.text(R.id.tv_anzeige_gewaehlt_2).endsWith("ISO MF 20x1.5 6g"))
    }

    @Test
    fun unCustomHalfInch13TpiClass2AReachesTheLimits() {
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, "UN " + app.activity.getString(R.string.txt_customthread))
        // OK keeps the preselected index 1, which for an external thread is 2A.
        app.pressOk()
        assertEquals(1, app.pref("UN_Tol"))
        // Half an inch at 13 threads per inch; the title's pitch 1.954 is 25.4 / 13 rounded to
        // three decimals.
        app.type(R.id.editTextNumber1, "1")
        app.type(R.id.editTextNumber2, "2")
        app.type(R.id.edunPitch, "13")
        app.click(R.id.btn_unnenn_next)
        assertEquals("UN 1/2", app.pref("GEWNENN"))
        machiningValues()
        app.click(R.id.btn_ergebnisse_next)
        assertTrue(app.current() is Fragment_Toleranzen)
        assertTrue(app.text(R.id.tv_anzeige_gewaehlt_2), app.text(R.id.tv_anzeige_gewaehlt_2).endsWith("UN 1/2x1.954 2A"))
    }

    @Test
    fun customThreadReachesTheGCode() {
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, app.activity.getString(R.string.txt_customthread))
        // Nominal 30, core 27, pitch 2, angle 60; the G-code's X27.0 and F2.0 come from the stored
        // core and pitch.
        app.enterCustomThread("30", "27", "2", "60")
        assertEquals(60, app.pref("mCustomWinkel"))
        assertEquals(27.0, java.lang.Double.longBitsToDouble(app.pref("mCustomKern") as Long), 0.0)
        machiningValues()
        assertTrue(gCode(), gCode().contains("X27.0") && gCode().contains("F2.0"))
    }

    @Test
    fun emptyFieldsAreRefusedWithAMessage() {
        val invalid = app.activity.getString(R.string.txt_kern_valid)
        app.click(R.id.imgbtn_innen)
        app.pickListItem(R.id.listview_gewtyp, "ISO MF")
        val mfEntry = app.dialog()
        // Pressing OK on the empty MF entry must show the invalid message while both the entry
        // dialog and the type list stay.
        mfEntry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals(invalid, dialogMessage())
        assertTrue(mfEntry.isShowing)
        assertTrue(app.current() is Fragment_GewTyp)
        mfEntry.dismiss()

        app.pickListItem(R.id.listview_gewtyp, app.activity.getString(R.string.txt_customthread))
        val customEntry = app.dialog()
        // A core of 31, above the nominal 30, is refused the same way.
        app.enterCustomThread("30", "31", "2", "60")
        assertEquals(invalid, dialogMessage())
        assertTrue(customEntry.isShowing)
        customEntry.dismiss()

        app.pickListItem(R.id.listview_gewtyp, "UN " + app.activity.getString(R.string.txt_customthread))
        app.pressOk()
        // Pressing next on the empty UN size screen shows a message starting with the invalid
        // text, and the screen stays.
        app.click(R.id.btn_unnenn_next)
        assertTrue(dialogMessage().startsWith(invalid))
        assertTrue(app.current() is Fragment_UNNenn)

        app.back()
        app.pickListItem(R.id.listview_gewtyp, "ISO M")
        app.pickListItem(R.id.listview_gewindenenn, "M10")
        // An empty start Z refuses the save, so Fragment_Ergebnisse is never added.
        app.type(R.id.ed_startz, "")
        app.click(R.id.btn_anzdurch_next)
        assertEquals(app.activity.getString(R.string.err_nenn_auserhalb), dialogMessage())
        assertTrue(app.current() is Fragment_AnzDurch)
        assertFalse(app.activity.supportFragmentManager.fragments.any { it is Fragment_Ergebnisse })
    }
}
