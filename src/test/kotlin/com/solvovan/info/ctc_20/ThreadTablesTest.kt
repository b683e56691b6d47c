/*
 * Walks the screens with the tolerances-only switch on: side, thread type, an optional dialog
 * item, then a size, and checks the size list, the seven texts of the limits screen and the six
 * limits written to preferences. open(), limits() and home() share one AppDriver, and home() steps
 * back through exactly the three screens that open() and limits() move forward through, so a test
 * can start again from the first screen.
 */
package com.solvovan.info.ctc_20

import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The size lists and res/raw tables, reached through the screens with "tolerances only" on. */
@RunWith(RobolectricTestRunner::class)
class ThreadTablesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own driver and starts on
     * the first screen.
     */
    private val app = AppDriver()

    @After
    fun tearDown() = app.destroy()

    /** First screen: tolerances only, side, thread type, then the item of the type's dialog if it has one. */
    private fun open(side: Int, type: String, item: Int? = null) {
        // A click flips the switch, so it is clicked only while off; clicking it when already on
        // would turn tolerances off.
        if (!app.activity.findViewById<CompoundButton>(R.id.switch1).isChecked) app.click(R.id.switch1)
        app.click(side)
        app.pickListItem(R.id.listview_gewtyp, type)
        // The item is an index in the dialog's list: getView builds a row for performItemClick,
        // and OK then confirms the choice, e.g. open(R.id.imgbtn_innen, "UNC", 0) takes the first
        // entry.
        if (item != null) {
            val list = app.dialog().listView
            list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
            app.pressOk()
        }
    }

    private fun sizes(): List<String> {
        val list = app.activity.findViewById<ListView>(R.id.listview_gewindenenn)
        // Adapter items are turned to strings in list order, so take(n) gives the first n sizes.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    /** Taps a size; returns the title, major, major, pitch, pitch, minor, minor of the limits screen ("" if hidden). */
    private fun limits(size: String): List<String> {
        app.pickListItem(R.id.listview_gewindenenn, size)
        assertTrue(app.current() is Fragment_Toleranzen)
        return app.limitsShown()
    }

    /**
     * Same order as the six values of limits(), and the limits screen must have been shown first.
     * A limit that is hidden on screen is stored as "###", and trailing zeros are dropped: "min
     * 10.00" is stored as "10".
     */
    private fun stored() = listOf("AussenMax", "AussenMin", "FlankenMax", "FlankenMin", "KernMax", "KernMin")
        .map { app.pref("prefm$it") }

    /** Limits screen -> size list -> type list -> first screen. */
    private fun home() = repeat(3) { app.back() }

    @Test
    fun isoM10ExternalAndInternalShowTheStandardLimits() {
        open(R.id.imgbtn_aussen, "ISO M")
        assertEquals(listOf("M1", "M1.1", "M1.2", "M1.4", "M1.6"), sizes().take(5))
        assertEquals(
            listOf("External\nISO M10x1.5 6g", "max 9.968", "min 9.732", "max 8.994", "min 8.862", "max 8.128", "min 7.938"),
            limits("M10")
        )
        // The screen texts without their max/min prefix, in the same order.
        assertEquals(listOf("9.968", "9.732", "8.994", "8.862", "8.128", "7.938"), stored())
        home()
        open(R.id.imgbtn_innen, "ISO M")
        // On the internal side the second text is empty, since only a minimum major diameter
        // shows.
        assertEquals(
            listOf("Internal\nISO M10x1.5 6H", "min 10.00", "", "min 9.026", "max 9.206", "min 8.376", "max 8.676"),
            limits("M10")
        )
        // The hidden major maximum is stored as "###", and the shown "min 10.00" as "10".
        assertEquals(listOf("10", "###", "9.026", "9.206", "8.376", "8.676"), stored())
        assertEquals("Tap drill Ø 8.50 mm", app.text(R.id.tv_bohrerD))
    }

    @Test
    fun recordIsFoundForTheFirstAndTenthSizeOnBothSides() {
        open(R.id.imgbtn_aussen, "ISO M")
        assertEquals("External\nISO M1x0.25 6h", limits("M1")[0])
        assertEquals(listOf("1", "0.933", "0.838", "0.785", "0.693", "0.631"), stored())
        // One back step returns to the size list only, so the next size is picked without
        // reopening the type.
        app.back()
        assertEquals("External\nISO M3x0.5 6g", limits("M3")[0])
        assertEquals(listOf("2.98", "2.874", "2.655", "2.58", "2.367", "2.272"), stored())
        home()
        open(R.id.imgbtn_innen, "ISO M")
        // Internal M1 comes with class 5H, while M3 and M10 show 6H.
        assertEquals("Internal\nISO M1x0.25 5H", limits("M1")[0])
        assertEquals(listOf("1", "###", "0.838", "0.894", "0.729", "0.785"), stored())
        app.back()
        assertEquals("Internal\nISO M3x0.5 6H", limits("M3")[0])
        assertEquals(listOf("3", "###", "2.675", "2.775", "2.459", "2.599"), stored())
    }

    @Test
    fun unifiedAndPipeSizesShowTheirClassLimits() {
        open(R.id.imgbtn_innen, "UNC", 0)
        assertEquals(listOf("#1-64", "#2-56", "#3-48"), sizes().take(3))
        // 1.9538 is the pitch in mm: 25.4 / 13 = 1.95385.
        assertEquals(
            listOf("Internal\n 1/2-13x1.9538", "min 12.70", "", "min 11.43", "max 11.595", "min 10.592", "max 11.024"),
            limits("1/2-13")
        )
        assertEquals("Tap drill Ø 10.808 mm", app.text(R.id.tv_bohrerD))
        home()
        open(R.id.imgbtn_aussen, app.activity.getString(R.string.txt_gasrohrname), 0)
        assertEquals(listOf("G1/16", "G1/8", "G1/4", "G3/8", "G1/2"), sizes().take(5))
        // 25.4 / 14 = 1.8143 mm pitch; the minor minimum has no value and shows "min ###".
        assertEquals(
            listOf("External\n G1/2x1.8143", "max 20.955", "min 20.671", "max 19.793", "min 19.651", "max 18.631", "min ###"),
            limits("G1/2")
        )
    }

    @Test
    fun nptShowsItsGaugeValuesAndTapDrill() {
        open(R.id.imgbtn_innen, "NPT")
        assertEquals(listOf("1/16-27", "1/8-27", "1/4-18", "3/8-18", "1/2-14"), sizes().take(5))
        // Only the first of each pair of texts is filled; the other three are empty.
        assertEquals(listOf("Internal\n 1/2-14x1.8143", "20.716", "", "19.264", "", "17.813", ""), limits("1/2-14"))
        assertEquals("8.128 mm", app.text(R.id.tv_einschr))
        assertEquals("Pitch diameter E0 at small end", app.text(R.id.tv_flanken_d))
        assertEquals("Minor diameter at small end", app.text(R.id.tv_kern_d))
        assertEquals("Tap drill Ø 18.256 mm", app.text(R.id.tv_bohrerD))
        // Stored from nptth (not from an ISO record), so no mean shows beside the gauge values.
        assertEquals("20.7156", app.pref("prefmAussenMax"))
        assertEquals(View.INVISIBLE, app.activity.findViewById<View>(R.id.tv_aussen_mittel_erg).visibility)
    }

    @Test
    fun acmeTakesClass3GFromItsDialog() {
        open(R.id.imgbtn_aussen, "ACME", 1)
        assertEquals(listOf("1/4-16 ACME", "5/16-14 ACME"), sizes().take(2))
        assertEquals(
            listOf("External\n 1/2-10 ACMEx2.54 3G", "max 12.70", "min 12.573", "max 11.323", "min 11.161", "max 9.652", "min 9.408"),
            limits("1/2-10 ACME")
        )
        // Back on the sizes the dialog shows 2G checked again; OK without a tap takes 2G
        app.back()
        app.pressOk()
        // The 2G title shows the class changed with the dialog's default, not the earlier 3G.
        assertEquals("External\n 1/2-10 ACMEx2.54 2G", limits("1/2-10 ACME")[0])
    }

    @Test
    fun theoreticalChoiceShowsComputedDimensions() {
        // The stored choice (theoretical) is checked, and OK without a tap keeps it
        open(R.id.imgbtn_aussen, "UNC")
        app.pressOk()
        // d = 12.7, d2 = d - 0.6495 P, d3 = d - 1.2269 P with P = 25.4 / 13
        assertEquals(
            listOf("External\n 1/2-13x1.9538", "max 12.70", "min 12.70", "max 11.431", "min 11.431", "max 10.303", ""),
            limits("1/2-13")
        )
        // The limits above, worked out: P = 1.95385, so d2 = 12.7 − 1.2690 = 11.431 and d3 = 12.7
        // − 2.3972 = 10.303; both the max and the min texts show the same value.
        assertEquals("12.7", app.pref("prefmAussenMax"))
        home()
        // 55° profile: d2 = d - 2/3 H P = 20.955 - 0.64033 x 1.8143
        open(R.id.imgbtn_aussen, app.activity.getString(R.string.txt_gasrohrname), 1)
        // Indices 3 and 4 are the pitch pair: 0.64033 × 1.8143 = 1.16175, and 20.955 − 1.16175 =
        // 19.793.
        assertEquals(listOf("max 19.793", "min 19.793"), limits("G1/2").subList(3, 5))
    }
}
