/*
 * Checks the menu on the chamfer screen and the billing flow. The flow is reached either from the
 * donate prompt that opens at startup or from a purchase already in the store. openChamferScreen
 * builds a driver with "tolerances only" preset and walks to Fragment_nc_Code for external ISO
 * M10. The other tests build their own driver after setting up the shared preferences or the
 * store. Every driver is kept in the field so tearDown can destroy it, and the store is cleared
 * after each test.
 */
package com.solvovan.info.ctc_20

import android.content.DialogInterface
import android.widget.TextView
import com.android.billingclient.api.TestStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chamfer screen's menu and the remove-ads screen. */
@RunWith(RobolectricTestRunner::class)
class MenuAndBillingTest {
    /**
     * Nullable, because each test makes its own driver and some tests must set up state before it
     * starts.
     */
    private var app: AppDriver? = null

    @After
    fun tearDown() {
        app?.destroy()
        TestStore.clear()
    }

    /** External ISO M10, tolerances only, then the chamfer button. */
    private fun openChamferScreen(): AppDriver {
        // Presetting SHOWONLYTOLERANCES replaces tapping the switch, so the size pick leads
        // straight to the limits screen.
        val app = AppDriver(mapOf("SHOWONLYTOLERANCES" to true)).also { this.app = it }
        app.click(R.id.imgbtn_aussen)
        app.pickListItem(R.id.listview_gewtyp, "ISO M")
        app.pickListItem(R.id.listview_gewindenenn, "M10")
        app.click(R.id.fab_nc_code)
        assertTrue(app.current() is Fragment_nc_Code)
        return app
    }

    @Test
    fun aboutItemOpensAboutActivityWithNameAndVersion() {
        val app = openChamferScreen()
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(app.activity).clickMenuItem(R.id.action_send_email))
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        // Robolectric records a started activity but does not run it, so the about screen is built
        // from the captured intent.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertEquals("Thread Calculator v2.0", about.findViewById<TextView>(R.id.tv_about).text.toString())
    }

    @Test
    fun infoItemOpensTheNoteAndBackReturns() {
        val app = openChamferScreen()
        assertTrue(shadowOf(app.activity).clickMenuItem(R.id.action_favorite))
        // Lets the fragment transaction run before the back stack is checked.
        app.idle()
        assertTrue(app.current() is Fragment_InfoNote)
        assertEquals(app.activity.getString(R.string.info1), app.text(R.id.tv_info_topic))
        assertEquals(app.activity.getString(R.string.txt_info_nc_code), app.text(R.id.tv_info_message))
        app.back()
        assertTrue(app.current() is Fragment_nc_Code)
    }

    @Test
    fun donatePromptOpensBillingAndThePurchaseLeavesTheUserUnpaid() {
        // the 12th launch, five days after the first
        RuntimeEnvironment.getApplication().getSharedPreferences("donaterater", 0).edit()
            .putLong("launch_count", 11).putLong("date_firstlaunch", System.currentTimeMillis() - 5 * 86400000L)
            .commit()
        // The prompt opens while the activity starts, so it is already showing when the driver is
        // ready.
        val app = AppDriver().also { this.app = it }
        val prompt = app.dialog()
        assertEquals(app.activity.getString(R.string.txt_donate_info),
            prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        // The positive button of the donate prompt opens BillingFragment.
        assertTrue(app.current() is BillingFragment)

        // Nothing is held in the store, so the purchase does not make the user premium. The prompt
        // is still marked not to show again.
        app.click(R.id.btn_remove_ads)
        assertEquals(false, app.pref("MISPREMIUM"))
        assertTrue(app.activity.getSharedPreferences("donaterater", 0).getBoolean("dontshowagain", false))
    }

    @Test
    fun aPaidPurchaseInTheStoreSetsPremium() {
        // The purchase is put in the store before the driver starts, because MISPREMIUM is set
        // during startup.
        TestStore.holdPaid(MyBillingService.SKU_NOADS)
        val app = AppDriver().also { this.app = it }
        assertEquals(true, app.pref("MISPREMIUM"))
    }
}
