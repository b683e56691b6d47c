/*
 * Drives the limits screen, Fragment_Toleranzen, through the same taps a user makes: switch on
 * "tolerances only", pick the side, then the type, then the size. Each test then compares the
 * screen's text rows with the tables and checks whether each row is visible. The picture, the info
 * button and the chamfer button are checked on the same screen. The store's purchase state is
 * cleared after every test, and some tests start a second AppDriver with preset preferences
 * partway through.
 */
package com.solvovan.info.ctc_20

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.android.billingclient.api.TestStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fragment_Toleranzen: limits, means, drill, radius and depth; picture, info and the chamfer button. */
@RunWith(RobolectricTestRunner::class)
class LimitsTest {
    /**
     * A var, because two tests destroy the driver and start a new one with different preferences.
     */
    private var app = AppDriver()

    @After
    fun tearDown() {
        app.destroy()
        // Clears any purchase a test put in the store, so the next test's driver does not start as
        // a paid user.
        TestStore.clear()
    }

    /** Tolerances-only switch on, then side, type and size as the user picks them. */
    private fun limits(side: Int, typ: String, size: String) {
        // Sets the switch directly instead of clicking it, so it ends up on whatever its earlier
        // state was.
        app.activity.findViewById<SwitchCompat>(R.id.switch1).isChecked = true
        app.click(side)
        app.pickListItem(R.id.listview_gewtyp, typ)
        app.pickListItem(R.id.listview_gewindenenn, size)
        // With tolerances only on, choosing a size leads straight to the limits screen and skips
        // the machining values.
        assertTrue(app.current() is Fragment_Toleranzen)
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private fun shown(id: Int) = app.activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun message() = app.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Each row must match its trimmed text and also be visible, so a hidden row with the right
     * text still fails.
     */
    private fun assertRows(vararg rows: Pair<Int, String>) {
        for ((id, text) in rows) {
            assertEquals(text, app.text(id).trim())
            assertTrue(shown(id))
        }
    }

    @Test
    fun isoM10InternalShowsLimitsMeansDrillRadiusAndDepth() {
        limits(R.id.imgbtn_innen, "ISO M", "M10")
        assertEquals("Internal\nISO M10x1.5 6H", app.text(R.id.tv_anzeige_gewaehlt_2))
        // The depth row is half the gap from the major to the first minor value: (10.00 - 8.376) /
        // 2 = 0.812.
        assertRows(
            R.id.tv_aussen_max_erg to "min 10.00 mm",
            R.id.tv_flanken_max_erg to "min 9.026 mm", R.id.tv_flanken_min_erg to "max 9.206 mm",
            R.id.tv_flanken_mittel to "mean 9.116 mm",
            R.id.tv_kern_max_erg to "min 8.376 mm", R.id.tv_kern_min_erg to "max 8.676 mm",
            R.id.tv_kern_mittel to "mean 8.526 mm",
            R.id.tv_bohrerD to "Tap drill Ø 8.50 mm", R.id.tv_btm_rinfo to "0.217 mm",
            R.id.tv_gewt to "0.812"
        )
        // the major diameter has no max ("###"), so it has no mean
        assertFalse(shown(R.id.tv_aussen_mittel_erg))
        // The internal major diameter has only a min, so its second limit row is hidden as well.
        assertFalse(shown(R.id.tv_aussen_min_erg))

        // A tap on the picture shows the large picture, and a tap on the large one hides it again.
        app.click(R.id.imageView)
        assertTrue(shown(R.id.imageViewLarge))
        app.click(R.id.imageViewLarge)
        assertFalse(shown(R.id.imageViewLarge))

        app.click(R.id.ivInfoMW)
        // The info text is made of two string resources joined with no separator.
        assertEquals(app.activity.getString(R.string.txt_info_mw) + app.activity.getString(R.string.txt_info_mw1), message())
    }

    @Test
    fun nptAndBsptRcUseTheirTablesAndEngagementLength() {
        limits(R.id.imgbtn_innen, "NPT", "1/4-18")
        // NPT gives one value per diameter, and the depth is (13.255 - 10.997) / 2 = 1.129.
        assertRows(
            R.id.tv_aussen_max_erg to "13.255 mm", R.id.tv_flanken_max_erg to "12.126 mm",
            R.id.tv_kern_max_erg to "10.997 mm", R.id.tv_einschr to "5.791 mm",
            R.id.tv_bohrerD to "Tap drill Ø 11.113 mm", R.id.tv_gewt to "1.129"
        )
        // equal limits: no means; NPT has no root radius row
        for (id in listOf(R.id.tv_aussen_mittel_erg, R.id.tv_flanken_mittel, R.id.tv_kern_mittel, R.id.tv_btm_rinfo))
            assertFalse(shown(id))

        // Two backs return to the type list.
        app.back()
        app.back()
        app.pickListItem(R.id.listview_gewtyp, "BSPT Rc")
        app.pickListItem(R.id.listview_gewindenenn, "Rc1/4")
        // Rc1/4 has equal major and pitch limits, so their means equal the value. The core limits
        // differ, so its mean 11.445 is not the shown 11.341. Depth (13.157 - 11.341) / 2 = 0.908.
        assertRows(
            R.id.tv_aussen_max_erg to "13.157 mm", R.id.tv_aussen_mittel_erg to "mean 13.157 mm",
            R.id.tv_flanken_max_erg to "12.301 mm", R.id.tv_flanken_mittel to "mean 12.301 mm",
            R.id.tv_kern_max_erg to "11.341 mm", R.id.tv_kern_mittel to "mean 11.445 mm",
            R.id.tv_einschr to "6.00 mm", R.id.tv_bohrerD to "Tap drill Ø 11.20 mm",
            R.id.tv_btm_rinfo to "0.184 mm", R.id.tv_gewt to "0.908"
        )
        // External NPSC has no core min ("###"); inch output still converts every limit
        app.destroy()
        // prefMMINCHAusgabe "2" selects inch output from the start.
        app = AppDriver(mapOf("prefMMINCHAusgabe" to "2"))
        // The new driver starts with the switch in its default state, so limits() sets it again.
        limits(R.id.imgbtn_aussen, "NPSC", "1/8-27")
        assertRows(R.id.tv_kern_max_erg to "max 0.3405 inch")
    }

    @Test
    fun customThreadShowsTheEnteredValuesAndExplainsThem() {
        // A custom thread is entered in its own dialog instead of picked from the size list.
        app.activity.findViewById<SwitchCompat>(R.id.switch1).isChecked = true
        app.click(R.id.imgbtn_innen)
        app.pickListItem(R.id.listview_gewtyp, app.activity.getString(R.string.txt_customthread))
        // The values entered are major 20, minor 17.5, pitch 2.5 and angle 60. The screen then
        // shows them back: the angle in the radius row, the pitch in the row below it, and a depth
        // of (20 - 17.5) / 2 = 1.25.
        app.enterCustomThread("20", "17.5", "2.5", "60")
        assertTrue(app.current() is Fragment_Toleranzen)
        assertEquals(app.activity.getString(R.string.txt_info_custom), message())
        assertEquals("Internal\nCustom thread Ø20.0x2.5", app.text(R.id.tv_anzeige_gewaehlt_2).trim())
        assertRows(
            R.id.tv_aussen_max_erg to "20.00 mm", R.id.tv_kern_max_erg to "17.50 mm",
            R.id.tv_bohrerD to "Tap drill Ø 17.50 mm", R.id.tv_btm_rinfo to "60.00",
            R.id.tv_btm_rinfo_min to "2.50 mm", R.id.tv_gewt to "1.25"
        )
        // No pitch diameter is entered, so the pitch rows and every mean row stay hidden.
        for (id in listOf(R.id.tv_aussen_mittel_erg, R.id.tv_flanken_max_erg, R.id.tv_flanken_mittel, R.id.tv_kern_mittel))
            assertFalse(shown(id))
    }

    @Test
    fun everyThirdChamferTapShowsTheInterstitialToUnpaidUsersOnly() {
        limits(R.id.imgbtn_aussen, "ISO M", "M10")
        // For an unpaid user the counter goes 1, 2, then back to 0 on the third tap. Only that
        // third tap sets MISSHARE to true.
        for ((tap, count) in listOf(1 to 1, 2 to 2, 3 to 0)) {
            app.click(R.id.fab_nc_code)
            assertTrue(app.current() is Fragment_nc_Code)
            assertEquals(count, app.pref("prefmWerbungCount"))
            assertEquals(if (tap == 3) true else null, app.pref("MISSHARE"))
            app.back()
        }

        // a paid user (the store holds the purchase) never gets it
        app.destroy()
        // The purchase is put in the store before the driver starts, so its startup check finds
        // it.
        TestStore.holdPaid(MyBillingService.SKU_NOADS)
        // The counter starts at 2 here, so the next tap would be the third one that shows the ad
        // for an unpaid user.
        app = AppDriver(mapOf("MISSHARE" to false, "prefmWerbungCount" to 2))
        assertEquals(true, app.pref("MISPREMIUM"))
        limits(R.id.imgbtn_aussen, "ISO M", "M10")
        app.click(R.id.fab_nc_code)
        assertTrue(app.current() is Fragment_nc_Code)
        // For a paid user the counter rises to 3 without resetting, and MISSHARE stays false.
        assertEquals(3, app.pref("prefmWerbungCount"))
        assertEquals(false, app.pref("MISSHARE"))
    }
}
