/*
 * Checks the chamfer screen end to end through AppDriver. Each test reaches Fragment_nc_Code
 * through the real screens, loads the fields from the stored limits and reads the G-code from the
 * dialog the code button opens. JUnit makes a new instance, and so a new activity, for each test,
 * and tearDown destroys it.
 */
package com.solvovan.info.ctc_20

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Fragment_nc_Code: load from the stored limits, the chamfer G-code, share, range checks, last radius. */
@RunWith(RobolectricTestRunner::class)
class ChamferTest {
    private val app = AppDriver()
    /**
     * These are the input fields in the order of the expected lists: diameter, length, angle,
     * start Z, radius.
     */
    private val fields = listOf(R.id.edtxt_d1, R.id.edtxt_l1, R.id.edtxt_a1, R.id.edtxt_zStart, R.id.edtxt_rs)

    @After
    fun tearDown() = app.destroy()

    /** External ISO M10 limits (tolerances-only), then the chamfer button. */
    private fun chamferIsoM10() {
        app.activity.findViewById<SwitchCompat>(R.id.switch1).isChecked = true
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, "ISO M")
        app.pickListItem(R.id.listview_gewindenenn, "M10")
        app.click(R.id.fab_nc_code)
        assertTrue(app.current() is Fragment_nc_Code)
    }

    private fun ncCode(): String {
        app.click(R.id.btn_nc_code)
        // The code dialog's own text view is read first. When it is absent, the refusal sits in
        // the plain message view, so one helper serves both cases.
        return app.dialog().findViewById<TextView>(R.id.textView1)?.text?.toString()
            ?: app.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun loadFillsTheFieldsAndTheCodeIsShownSharedAndItsRadiusKept() {
        chamferIsoM10()
        app.click(R.id.btn_load)
        // mean of major 9.968/9.732, 1.0 x pitch 1.5, 45°, Z 0, no radius yet
        assertEquals(listOf("9.85", "1.5", "45.0", "0.0", "0.0"), fields.map { app.text(it) })
        assertEquals("L1=1.0x1.5", app.text(R.id.tv_l1))

        app.type(R.id.edtxt_rs, "0.4")
        // The text is compared exactly, down to the three decimals and the trailing newline.
        val code = "G00 X6.381 Z0.0\nG01 X9.85 Z-1.734\n"
        assertEquals(code, ncCode())
        assertEquals("Output in mm", app.dialog().findViewById<TextView>(R.id.tv_title)!!.text.toString())

        app.dialog().findViewById<View>(R.id.btn_share)!!.performClick()
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the side label and a newline followed by the same code, and sharing
        // stores MISSHARE.
        assertEquals("External\n$code", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(true, app.pref("MISSHARE"))

        // After OK and Back, reopening and loading must show the radius 0.4 again, not the 0.0 of
        // the first load.
        app.pressOk()
        app.back()
        app.click(R.id.fab_nc_code)
        app.click(R.id.btn_load)
        assertEquals("0.4", app.text(R.id.edtxt_rs))
    }

    @Test
    fun internalCustomThreadStartsAboveTheCoreWithAngleZAndRadius() {
        app.activity.findViewById<SwitchCompat>(R.id.switch1).isChecked = true
        app.click(R.id.imgbtn_innen)
        app.pickListItem(R.id.listview_gewtyp, app.activity.getString(R.string.txt_customthread))
        app.enterCustomThread("20", "17.5", "2.5", "60")
        app.pressOk()
        app.click(R.id.fab_nc_code)
        app.click(R.id.btn_load)
        // the core has no min ("###"): its max is the diameter
        assertEquals(listOf("17.5", "2.5", "45.0", "0.0", "0.0"), fields.map { app.text(it) })

        // For this internal thread the start X lies above the diameter, 20.556 against 17.5. This
        // is the reverse of the external case, 6.381 against 9.85.
        app.type(R.id.edtxt_a1, "30")
        app.type(R.id.edtxt_zStart, "2")
        app.type(R.id.edtxt_rs, "0.2")
        assertEquals("G00 X20.556 Z2.0\nG01 X17.5 Z-0.646\n", ncCode())
    }

    @Test
    fun emptyFieldsAndAnglesOutsideTheRangeAreRefused() {
        chamferIsoM10()
        val refused = app.activity.getString(R.string.txt_kern_valid)
        app.click(R.id.btn_load)
        // Both of these angles are refused and 89.9 is accepted, so the upper bound lies between
        // 89.9 and 89.95. Each refusal is a dialog that must be closed before the next try.
        for (angle in listOf("89.95", "0.05")) {
            app.type(R.id.edtxt_a1, angle)
            assertEquals(refused, ncCode())
            app.pressOk()
        }
        app.type(R.id.edtxt_a1, "89.9")
        assertTrue(ncCode().startsWith("G00 X"))
        app.pressOk()

        // An emptied diameter is refused as well, and the field itself carries the error text.
        app.type(R.id.edtxt_d1, "")
        assertEquals(refused, ncCode())
        assertEquals(app.activity.getString(R.string.txt_mf_nenn), app.activity.findViewById<EditText>(R.id.edtxt_d1).error)
    }
}
