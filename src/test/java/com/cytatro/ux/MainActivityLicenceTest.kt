/*
 * Opens a signed MainActivity and checks the licence-refusal dialog: its positive button opens the
 * store page and closes the app, and its negative button closes without opening anything. A third
 * test drives MainActivity's billing helper with no purchase and checks that the ads-blocked flag
 * is cleared.
 */
package com.cytatro.ux

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import app.date.Prefs
import app.date.billing.BillingHelper
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport
import com.cytatro.ux.settings.installPlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityLicenceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(): MainActivity {
        AlarmTestSupport.signApp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Empties the queue of started activities so later reads see only what the dialog buttons
        // start.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    /**
     * single() fails unless exactly one shown AlertDialog carries the unlicensed message.
     */
    private fun licenceDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .single { shadowOf(it).message == app.getString(R.string.license_unlicensed_message) }

    @Test
    fun refusedLicenceOffersTheStoreAndCloses() {
        val activity = open()
        val dialog = licenceDialog()
        assertTrue(dialog.isShowing)
        // The positive button must launch the store details page for this package, checked through
        // the started intent's data.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://play.google.com/store/apps/details?id=com.cytatro",
                shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun quittingTheRefusalOpensNoStore() {
        val activity = open()
        licenceDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun billingWithNoPurchaseClearsTheAdsBlockedFlag() {
        // The store is set up with paying = false, so the inventory query finds no purchase.
        installPlayStore(paying = false)
        val settings = Prefs.Settings2(app)
        // Set to true first so a cleared value shows a real change. The default of true in the
        // read below means a missing key also fails.
        settings.setAdsBlocked(true)
        val activity = open()
        // MainActivity queries billing only for a package without "pro"; its own helper is driven here.
        val helper = MainActivity::class.java.getDeclaredField("billingManager").apply { isAccessible = true }
                .get(activity) as BillingHelper
        helper.queryInventory(MainActivity.PurchaseCallback(activity))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(settings.prefs.getBoolean("is_ads_blocked", true))
    }
}
