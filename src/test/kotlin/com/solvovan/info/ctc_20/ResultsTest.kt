/*
 * Checks the results screen for threads entered through the real screens. Each cycle in
 * isoZycleauswahl is picked by index, and the program text in tvISOCode is compared with expected
 * pieces. values() fills Fragment_AnzDurch and moves on; pick() opens the cycle dialog, confirms a
 * choice, and returns only the dialogs that the choice opened. code() rejects blank text and any
 * "null" or "NaN", so every later check also guards against unfilled values. Other tests cover
 * tapers, inch output, locale, sharing, and the interstitial flag that the next button sets.
 */
package com.solvovan.info.ctc_20

import android.content.Intent
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.TestStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** Results screen: the cycles of isoZycleauswahl, the hints, mm/inch, share and next. */
@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    /**
     * lateinit, because each test creates the driver with its own preferences. tearDown assumes a
     * test has set it.
     */
    private lateinit var app: AppDriver

    @After
    fun tearDown() {
        app.destroy()
        TestStore.clear()
    }

    private fun str(id: Int) = app.activity.getString(id)

    /** Machining values on Fragment_AnzDurch (start Z 2, end Z -20 unless given), then on to the results. */
    private fun values(passes: Int, angle: String, flanks: Boolean, end: String = "-20", starts: Int = 1) {
        // The pickers are set directly, so a value outside a picker's range is clamped by
        // NumberPicker.
        app.activity.findViewById<NumberPicker>(R.id.np_anzdurch).value = passes
        app.activity.findViewById<NumberPicker>(R.id.np_gaenge).value = starts
        app.activity.findViewById<CheckBox>(R.id.chk_flanken).isChecked = flanks
        app.type(R.id.ed_startz, "2")
        app.type(R.id.ed_gewlaenge, end)
        app.type(R.id.ed_gewwinkel, angle)
        app.click(R.id.btn_anzdurch_next)
    }

    /**
     * External M10 with 6 passes; angle 0 means a straight thread.
     */
    private fun toM10(prefs: Map<String, Any> = emptyMap(), angle: String = "0", flanks: Boolean = true) {
        app = AppDriver(prefs)
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, "ISO M")
        app.pickListItem(R.id.listview_gewindenenn, "M10")
        values(6, angle, flanks)
    }

    /** Picks cycle i in the cycle dialog; returns the dialogs shown after OK. */
    private fun pick(i: Int): List<AlertDialog> {
        app.click(R.id.btn_iso_code)
        // Counts the dialogs already shown, so only the ones this pick opens are returned.
        val n = ShadowDialog.getShownDialogs().size
        val list = app.dialog().listView
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        app.pressOk()
        assertEquals(i, app.pref("prefmIsoSpinnerPos"))
        // After a pick the button takes the cycle's name, and the index is kept in preferences.
        assertEquals(app.activity.resources.getStringArray(R.array.isoZycleauswahl)[i], app.text(R.id.btn_iso_code))
        return ShadowDialog.getShownDialogs().drop(n).map { it as AlertDialog }
    }

    /**
     * Hint dialogs with a checkbox put their text in textView3; plain dialogs use the standard
     * message view.
     */
    private fun AlertDialog.says() =
        (findViewById<TextView>(R.id.textView3) ?: findViewById(android.R.id.message))!!.text.toString()

    private fun code(): String {
        val code = app.text(R.id.tvISOCode)
        assertTrue(code, code.isNotBlank() && !code.contains("null") && !code.contains("NaN"))
        return code
    }

    /**
     * Each part only has to appear somewhere in the code, so parts split on "|" need not be next
     * to each other.
     */
    private fun assertCode(vararg parts: String) = parts.forEach { assertTrue(code(), code().contains(it)) }

    @Test
    fun externalIsoM10GivesEveryCycle() {
        toM10()
        // The warning dialog appears when the results open, before any cycle is picked.
        assertEquals(str(R.string.txt_warnung), app.dialog().says())
        assertEquals("Output in mm", app.text(R.id.tv_outputmminch))
        // M10 6g: major 9.85, core 8.033 (means of the table); finishing allowance 0.1 (settings default)
        val g76 = "G00 X10.85 Z2.0\nG76 P010160 Q100 R100\nG76 X8.033 Z-20.0 P909 Q204 F1.5"
        // "%<s" reuses the previous argument, so one format call fills both G32 or G33 words with
        // the same digit.
        val passes = "G00 X10.85 Z2.0\nX9.527 Z1.91\nG3%s Z-20.0 F1.5\nG00 X10.85\nZ1.821\nX9.203\n|" +
                "Z1.524\nX8.133\nG3%<s Z-20.0 F1.5\n|Z1.496\nX8.033\nG3%<s Z-20.0 F1.5\nG00 X10.85\nZ2.0"
        listOf(
            g76, "G00 X10.85 Z2.0\nG76 X8.033 Z-20.0 K909 D204 A60 F1.5", g76.replace("G76", "G78"),
            "G76 X8.033 Z-20.0 Q1 P1.5 J0.1 H0.408 I30.0 R9.85 L45 C1.0 B0.1 T0",
            "G76 P1.5Z-20.0I-1.0J0.408R1.0K1.817Q29.0H1L0\nG00 X10.85",
            passes.format("2"), passes.format("3"),
            "G00 X10.85 Z2.0\nG92 X9.527 Z-20.0 F1.5\nX9.203\nX8.88\nX8.556\nX8.233\nX8.133\nX8.033\nX8.033",
            "CYCLE97(1.5,,2.0,-20.0,9.85,9.85,0.0,0.0,0.909,0.1,29.0,0.0,5,1,1,1,1.0)",
            "N10 G0 X10.85 Z2.0\nN15 R20 1.5 R21 9.85 R22 0.0 R23 1 R24-0.909 R25 0.1 R26 2.0 R27 0.0" +
                    " R28 6 R29 29.0\nN20 R31 9.85 R32 -20.0 L97",
            "N10 G0 X10.85 Z2.0\nN15 R20=1.5 R21=9.85 R22=0.0 R23=1 R24=-0.909 R25=0.1 R26=2.0 R27=0.0" +
                    " R28=6 R29=29.0 R31=9.85 R32=-20.0\n L97 P1"
        ).forEachIndexed { i, part -> pick(i); assertCode(*part.split("|").toTypedArray()) }
    }

    @Test
    fun internalCustomThreadGivesEveryCycle() {
        app = AppDriver()
        app.click(R.id.imgbtn_innen)
        app.pickListItem(R.id.listview_gewtyp, str(R.string.txt_customthread))
        app.enterCustomThread("30", "27", "2", "60")
        values(5, "0", false)
        // For an internal thread X grows: start at 27.0 - 1.0 = 26.0, end at major 30.0. P1500 is
        // (30 - 27) / 2 = 1.5 in thousandths.
        val g76 = "G00 X26.0 Z2.0\nG76 P010100 Q100 R100\nG76 X30.0 Z-20.0 P1500 Q520 F2.0"
        val passes = "G00 X26.0 Z2.0\nX27.7\nG3%s Z-20.0 F2.0\nG00 X26.0\nZ2.0\nX28.4\n"
        listOf(
            g76, "G00 X26.0 Z2.0\nG76 X30.0 Z-20.0 K1500 D520 A00 F2.0", g76.replace("G76", "G78"),
            "G76 X30.0 Z-20.0 Q1 P2.0 J0.1 H1.039 I0.0 R27.0 L45 C1.0 B0.1 T0",
            "G76 P2.0Z-20.0I1.0J1.039R1.0K3.0Q0.0H1L0\nG00 X26.0",
            passes.format("2") + "G32", passes.format("3") + "G33",
            "G00 X26.0 Z2.0\nG92 X27.7 Z-20.0 F2.0\nX28.4\nX29.1\nX29.8\nX29.9\nX30.0\nX30.0",
            "CYCLE97(2.0,,2.0,-20.0,27.0,27.0,0.0,0.0,1.5,0.1,0.0,0.0,4,1,2,1,1.0)",
            "N15 R20 2.0 R21 27.0 R22 0.0 R23 1 R24 1.5 R25 0.1 R26 2.0 R27 0.0 R28 5 R29 0.0\nN20 R31 27.0",
            "N10 G0 X26.0 Z2.0\nN15 R20=2.0 R21=27.0 R22=0.0 R23=1 R24=1.5 R25=0.1 R26=2.0 R27=0.0" +
                    " R28=5 R29=0.0 R31=27.0 R32=-20.0\n L97 P1"
        ).forEachIndexed { i, part -> pick(i); assertCode(part) }
        // The kept cycle comes back when the results are opened again
        app.back()
        app.click(R.id.btn_anzdurch_next)
        // Index 10, the last cycle picked, is kept, so it is restored when the results open again.
        assertEquals(app.activity.resources.getStringArray(R.array.isoZycleauswahl)[10], app.text(R.id.btn_iso_code))
        assertCode("R21=27.0", " L97 P1")
        // OK without a tap keeps the checked (current) cycle
        app.click(R.id.btn_iso_code)
        // Pressing OK without tapping a row confirms the checked row, so the index stays 10.
        app.pressOk()
        assertEquals(10, app.pref("prefmIsoSpinnerPos"))
        assertCode(" L97 P1")
    }

    @Test
    fun taperHintsFollowTheRulesAndKeepTheirBoxes() {
        // An angle of 1.7899 degrees has a tangent of about 1/32, so the diameter changes by 1/16
        // per unit of length.
        toM10(angle = "1.7899", flanks = false)
        // The G76 end X is the root at the end Z, 22 mm of 1:16 (1.375) above the start's 8.033
        assertCode("G00 X12.225 Z2.0\nG76 P010100 Q100 R100\nG76 X9.408 Z-20.0 R-0.687 P909 Q204 F1.5")
        // G92 on a taper: the hint with its box, and an R word
        val g92 = pick(7)
        assertEquals(listOf(str(R.string.hlptxt_G92), str(R.string.txt_warnung)), g92.map { it.says() })
        // Ticking the hint's box stores item_G92_info, and after that the G92 hint is not shown
        // again.
        g92[0].findViewById<CheckBox>(R.id.checkBox)!!.performClick()
        assertEquals(true, app.pref("item_G92_info"))
        assertCode("G00 X12.225 Z2.0\nG92 X10.902 Z-20.0 R-0.687 F1.5\nX10.578\n")
        // Only the warning is left, because the hint was turned off.
        assertEquals(1, pick(7).size)
        // LinuxCNC on a taper: a note (no box) and G33 passes instead
        assertEquals(str(R.string.hlptxt_linuxcnc_g33), pick(4)[0].says())
        assertCode("G00 X13.6 Z2.0\nX9.527\nG33 X10.902 Z-20.0 F1.5\n")
        // Straight thread: the kept LinuxCNC cycle shows its hint on arrival; G92 has none
        app.back()
        app.type(R.id.ed_gewwinkel, "0")
        app.click(R.id.btn_anzdurch_next)
        // When the results open, the last dialog is the warning and the hint comes just before it.
        val hint = ShadowDialog.getShownDialogs().map { it as AlertDialog }.dropLast(1).last()
        assertEquals(str(R.string.hlptxt_linuxcnc), hint.says())
        hint.findViewById<CheckBox>(R.id.checkBox)!!.performClick()
        assertEquals(true, app.pref("item_liunxcnc_info"))
        assertEquals(1, pick(4).size)
        // On a straight thread, LinuxCNC returns to its G76 form with a Q0.0 word.
        assertCode("G76 P1.5Z-20.0I-1.0J0.408R1.0K1.817Q0.0H1L0")
        assertEquals(1, pick(7).size)
        assertCode("G92 X9.527 Z-20.0 F1.5\n")
    }

    @Test
    fun mmAndInchGiveTheSameProgramInTheirUnits() {
        for ((unit, form1, form3) in listOf(
            Triple("1", "G00 X10.85 Z2.0\nG76 P010160 Q100 R100\nG76 X8.033 Z-20.0 P909 Q204 F1.5",
                "G76 X8.033 Z-20.0 Q1 P1.5 J0.1 H0.408 I30.0 R9.85"),
            Triple("2", "G00 X1.3878 Z2.0\nG76 P010160 Q100 R100\nG76 X0.3163 Z-20.0 P36 Q8 F0.0591",
                "G76 X0.3163 Z-20.0 Q1 P0.0591 J0.1 H0.0161 I30.0 R0.3878")
        )) {
            // The first pass keeps its driver for the second loop pass to destroy. The second is
            // destroyed in tearDown.
            if (unit == "2") app.destroy()
            // Index 0 is preset, so the first program is the two-block G76 with no pick needed.
            toM10(mapOf("prefMMINCHAusgabe" to unit, "prefmIsoSpinnerPos" to 0))
            // In inch output X and F are divided by 25.4, for example 8.033 gives 0.3163 and 1.5
            // gives 0.0591. The P and Q words stay in thousandths of the rounded values: 0.909 mm
            // is about 0.036 inch, which gives P36.
            assertEquals("Output in " + (if (unit == "1") "mm" else "inch"), app.text(R.id.tv_outputmminch))
            assertCode(form1)
            pick(3)
            assertCode(form3)
        }
    }

    @Test
    fun typedFinishingAllowanceGivesItsRWordInThousandths() {
        toM10(mapOf("prefSchlichtspantiefe" to "0.07", "prefmIsoSpinnerPos" to 0))
        // A typed allowance of 0.07 becomes R70 in thousandths.
        assertCode("G76 P010160 Q100 R70\n")
    }

    @Test
    fun externalNptEndsAtTheTaperedRootInTheTwoBlockOneBlockAndG78Forms() {
        app = AppDriver()
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, "NPT")
        app.pickListItem(R.id.listview_gewindenenn, "1/2-14")
        values(6, "0", false, end = "-15")
        // Small-end root 17.813 grows by 17 mm of 1:16 (1.0625) to the end Z
        for ((i, end) in listOf("X18.875 Z-15.0 R-0.531", "X18.875 Z-15.0 I-0.531", "X18.875 Z-15.0 R-0.531").withIndex()) {
            pick(i)
            assertCode(end)
        }
    }

    @Test
    fun internalTwoStartL97WritesTheLeadForEachStart() {
        app = AppDriver()
        app.click(R.id.imgbtn_innen)
        app.pickListItem(R.id.listview_gewtyp, "ISO M")
        app.pickListItem(R.id.listview_gewindenenn, "M20")
        values(6, "0", true, starts = 2)
        // M20 has a pitch of 2.5, so with 2 starts the lead is 5.0. It must appear once for each
        // start.
        for ((i, lead) in listOf(9 to "R20 5.0 ", 10 to "R20=5.0 ")) {
            pick(i)
            assertEquals(code(), 2, code().split(lead).size - 1)
        }
    }

    @Test
    fun theoreticalPipeThreadHasThe55DegreePitchDiameter() {
        app = AppDriver()
        app.click(R.id.imgbtn_aussen)
        // This type asks for a choice in a dialog before the size list opens, so OK is pressed
        // first.
        app.pickListItem(R.id.listview_gewtyp, str(R.string.txt_gasrohrname))
        app.pressOk()
        app.pickListItem(R.id.listview_gewindenenn, "G1/2")
        values(6, "0", true)
        app.click(R.id.btn_ergebnisse_next)
        // d2 = d - 2/3 H P = 20.955 - 0.64033 x 1.8143
        assertEquals(listOf("max 19.793", "min 19.793"), app.limitsShown().subList(3, 5))
    }

    @Test
    fun persianLocaleStillGivesAsciiCodeLimitsAndChamfer() {
        val locale = Locale.getDefault()
        // Switches the default locale to Persian and restores it in finally so later tests are
        // unaffected. The code, the limits and the loaded chamfer diameter must still show ASCII
        // digits with a dot.
        Locale.setDefault(Locale("fa"))
        try {
            toM10()
            assertCode("G76 X8.033 Z-20.0 P909 Q204 F1.5")
            app.click(R.id.btn_ergebnisse_next)
            assertEquals("max 9.968", app.limitsShown()[1])
            app.click(R.id.fab_nc_code)
            app.click(R.id.btn_load)
            assertEquals("9.85", app.text(R.id.edtxt_d1))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun shareSendsThreadLineAndCode() {
        toM10()
        app.click(R.id.fab_share)
        // The share button starts a chooser that wraps an ACTION_SEND intent.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the side, type and size line, then a newline, then the program code.
        assertEquals("External ISO M M10x1.5\n" + code(), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun nextOpensLimitsWithInterstitialForUnpaid() {
        toM10()
        // MISSHARE is unset before next and becomes true only when the limits open for an unpaid
        // user.
        assertNull(app.pref("MISSHARE"))
        app.click(R.id.btn_ergebnisse_next)
        assertTrue(app.current() is Fragment_Toleranzen)
        assertEquals(true, app.pref("MISSHARE"))
    }

    @Test
    fun nextShowsNoInterstitialToPaidUser() {
        TestStore.holdPaid(MyBillingService.SKU_NOADS)
        // Paid state is both in the store and preset in preferences, and MISSHARE stays unset.
        toM10(mapOf("MISPREMIUM" to true))
        app.click(R.id.btn_ergebnisse_next)
        assertTrue(app.current() is Fragment_Toleranzen)
        assertNull(app.pref("MISSHARE"))
    }
}
