package com.solvovan.info.ctc_20

import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ISO 965-1 limits of ISO MF and UN custom threads, through the screens with "tolerances only" on. */
@RunWith(RobolectricTestRunner::class)
class IsoToleranceTest {
    private val app = AppDriver()

    @After
    fun tearDown() = app.destroy()

    private fun side(id: Int) {
        if (!app.activity.findViewById<CompoundButton>(R.id.switch1).isChecked) app.click(R.id.switch1)
        app.click(id)
    }

    /** Type list -> ISO MF: diameter and pitch in its dialog -> Fragment_MFTol. */
    private fun mf(d: String, pitch: String) {
        app.pickListItem(R.id.listview_gewtyp, "ISO MF")
        app.dialog().findViewById<EditText>(R.id.ed_mf_nenn)!!.setText(d)
        val np = app.dialog().findViewById<NumberPicker>(R.id.np_mf_steig)!!
        np.value = np.displayedValues.indexOf(pitch)
        app.pressOk()
    }

    /** Fragment_MFTol: grade and position pickers, then next; returns the limits screen. */
    private fun mfLimits(grade: Int, position: Char): List<String> {
        app.activity.findViewById<NumberPicker>(R.id.materialNumberPicker1).value = grade
        app.activity.findViewById<NumberPicker>(R.id.materialNumberPicker2).value = position.lowercaseChar() - 'a'
        app.click(R.id.btn_mftol_next)
        return shown()
    }

    /** Type list -> UN custom, class 0..2 from its dialog -> size in inch and TPI; returns the limits screen. */
    private fun un(klasse: Int, numerator: String, denominator: String, tpi: String): List<String> {
        app.pickListItem(R.id.listview_gewtyp, "UN " + app.activity.getString(R.string.txt_customthread))
        val list = app.dialog().listView
        list.performItemClick(list.adapter.getView(klasse, null, list), klasse, klasse.toLong())
        app.pressOk()
        app.type(R.id.editTextNumber1, numerator)
        app.type(R.id.editTextNumber2, denominator)
        app.type(R.id.edunPitch, tpi)
        app.click(R.id.btn_unnenn_next)
        return shown()
    }

    /** Title, major, major, pitch, pitch, minor, minor of the limits screen ("" if hidden). */
    private fun shown(): List<String> {
        assertTrue(app.current() is Fragment_Toleranzen)
        return app.limitsShown()
    }

    private fun stored(key: String) = (app.pref(key) as String).toDouble()

    @Test
    fun external10x1Class6gGivesTheStandardLimits() {
        side(R.id.imgbtn_aussen)
        mf("10", "1")
        val s = mfLimits(6, 'g')
        assertEquals(listOf("External\nISO MF 10x1 6g", "max 9.974", "min 9.794"), s.take(3))
        assertEquals(listOf("max 8.747", "min 8.567"), s.drop(5))
        // ISO 965-2: d2 9.324 / 9.212 (the app keeps d2 = d - 0.6495 P unrounded)
        assertEquals(9.324, stored("prefmFlankenMax"), 6e-4)
        assertEquals(9.212, stored("prefmFlankenMin"), 6e-4)
    }

    @Test
    fun internal20x1_5Class6HAnd6G() {
        side(R.id.imgbtn_innen)
        mf("20", "1.5")
        assertEquals(
            listOf("Internal\nISO MF 20x1.5 6H", "min 20.00", "", "min 19.026", "max 19.216", "min 18.376", "max 18.676"),
            mfLimits(6, 'H')
        )
        assertEquals("Tap drill Ø 18.50 mm", app.text(R.id.tv_bohrerD))
        app.back()
        // 6G: EI = +0.032 lifts both pitch-diameter limits
        assertEquals(listOf("Internal\nISO MF 20x1.5 6G", "min 19.058", "max 19.248"), mfLimits(6, 'G').filterIndexed { i, _ -> i in listOf(0, 3, 4) })
    }

    @Test
    fun unCustomHalfInch13TpiClasses() {
        side(R.id.imgbtn_aussen)
        assertEquals(
            listOf("External\n UN 1/2x1.954 1A", "max 12.662", "min 12.212", "max 11.393", "min 11.143", "max 10.265", "min 9.815"),
            un(0, "1", "2", "13")
        )
        repeat(2) { app.back() }
        assertEquals(
            listOf("External\n UN 1/2x1.954 2A", "max 12.662", "min 12.382", "max 11.393", "min 11.233", "max 10.265", "min 9.985"),
            un(1, "1", "2", "13")
        )
        repeat(2) { app.back() }
        assertEquals(
            listOf("External\n UN 1/2x1.954 3A", "max 12.70", "min 12.52", "max 11.431", "min 11.331", "max 10.303", "min 10.123"),
            un(2, "1", "2", "13")
        )
        repeat(3) { app.back() }
        side(R.id.imgbtn_innen)
        // 2B takes position G: both pitch-diameter limits lie above the basic 11.431
        assertEquals(
            listOf("Internal\n UN 1/2x1.954 2B", "min 12.70", "", "min 11.469", "max 11.681", "min 10.585", "max 10.96"),
            un(1, "1", "2", "13")
        )
    }

    @Test
    fun unCustomEntryThatDoesNotParseIsRefusedAfterAValidOne() {
        side(R.id.imgbtn_aussen)
        un(1, "1", "2", "13")
        app.back()
        // A blank numerator, or a pitch that does not parse, is refused: nothing is stored
        app.type(R.id.editTextNumber1, "")
        app.type(R.id.editTextNumber2, "4")
        app.click(R.id.btn_unnenn_next)
        assertTrue(app.current() is Fragment_UNNenn)
        app.type(R.id.editTextNumber1, "1")
        app.type(R.id.edunPitch, ".")
        app.click(R.id.btn_unnenn_next)
        assertTrue(app.current() is Fragment_UNNenn)
        assertEquals(listOf("UN 1/2", "13"), listOf(app.pref("GEWNENN"), app.pref("STEIGUNG")))
    }

    @Test
    fun lookupOfAPitchTheRangeDoesNotHoldGivesNoPitchTolerance() {
        side(R.id.imgbtn_aussen)
        mf("1.2", "0.25")
        assertEquals(listOf("max 1.02", "min 0.967"), mfLimits(6, 'g').subList(3, 5))
        repeat(2) { app.back() }
        // 0.35 is not a pitch of the range 0.99 ... 1.4 mm: Td2 counts as 0, only d2 max shows
        mf("1.2", "0.35")
        assertEquals(listOf("max 1.181", "min 1.096", "max 0.954", "min ###"), mfLimits(6, 'g').subList(1, 5))
        repeat(2) { app.back() }
        // UN 1/20" 80 TPI: 1.27 mm with P 0.3175 mm, above every pitch of that range
        assertEquals(listOf("max 1.045", "min ###"), un(1, "1", "20", "80").subList(3, 5))
        repeat(3) { app.back() }
        side(R.id.imgbtn_innen)
        assertEquals(listOf("min 1.083", "max ###"), un(1, "1", "20", "80").subList(3, 5))
    }
}
