/*
 * Tests the go-pro purchase screen against the billing service that installPlayStore registers.
 * The screen is opened either from the MainActivity menu or through
 * GoProActivity.startGoProActivity with 2. The open helper signs the app, discards the intents the
 * launcher started on its own, and builds GoProActivity from the intent it then requests.
 * Purchases are completed with finishStorePurchase. Outcomes are read from the is_ads_blocked
 * preference, the latest dialog or toast, and log lines under the FirebaseAnalytics tag.
 */
package com.cytatro.ux.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import app.date.Prefs
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport
import com.cytatro.ux.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GoProActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the same preferences the screen writes, so the checks see the stored is_ads_blocked
     * flag.
     */
    private val settings = Prefs.Settings2(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(fromMainMenu: Boolean = false): GoProActivity {
        AlarmTestSupport.signApp()
        val menu = Robolectric.buildActivity(if (fromMainMenu) MainActivity::class.java else Activity::class.java).setup().get()
        idle()
        // Pops every intent the launcher started during setup, so the next nextStartedActivity is
        // the go-pro intent.
        while (shadowOf(menu).nextStartedActivity != null) Unit
        if (fromMainMenu) menu.onOptionsItemSelected(RoboMenuItem(R.id.menu_main_go_pro))
        else GoProActivity.startGoProActivity(menu, 2)
        val intent = shadowOf(menu).nextStartedActivity
        val activity = Robolectric.buildActivity(GoProActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Each analytics event is checked as one log message under the FirebaseAnalytics tag.
     */
    private fun loggedEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun opensFromTheMainMenuAndItsSlidesMove() {
        installPlayStore(paying = false)
        val activity = open(fromMainMenu = true)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager1)
        // There are seven slides. The sync button moves the pager to 1 and the pay button to the
        // last slide, 6. Back then returns to 0 instead of closing.
        assertEquals(7, pager.adapter!!.count)
        activity.onGoProSyncClick(pager)
        idle()
        assertEquals(1, pager.currentItem)
        activity.onGoProPayClick(pager)
        idle()
        assertEquals(6, pager.currentItem)
        assertTrue(loggedEvents().containsAll(listOf("logEvent GO_PRO_FROM_MENU", "logEvent GO_PRO_SCROLL_SYNC",
                "logEvent GO_PRO_SCROLL_PAYMENT")))
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun buyStartsTheStoreFlowAndUnpaidUnlocksNothing() {
        val store = installPlayStore(paying = false)
        val activity = open()
        val buy = activity.findViewById<Button>(R.id.btn1)
        assertEquals(View.VISIBLE, buy.visibility)
        buy.performClick()
        assertNotNull(shadowOf(activity).lastIntentSenderRequest)
        finishStorePurchase(activity, store)
        idle()
        // With paying false the purchase result blocks no ads, the screen stays open and no alert
        // appears.
        assertFalse(settings.prefs.getBoolean("is_ads_blocked", false))
        assertFalse(activity.isFinishing)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun paidPurchaseBlocksAdsAndIsFoundOnTheNextOpen() {
        val store = installPlayStore(paying = true)
        val activity = open()
        activity.findViewById<Button>(R.id.btn1).performClick()
        finishStorePurchase(activity, store)
        idle()
        assertTrue(settings.prefs.getBoolean("is_ads_blocked", false))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // Clearing the flag and reopening shows that the screen finds the earlier purchase on its
        // own. It sets the flag again, shows the title toast and finishes.
        settings.setAdsBlocked(false)
        val again = open()
        assertTrue(settings.prefs.getBoolean("is_ads_blocked", false))
        assertTrue(again.isFinishing)
        assertEquals(app.getString(R.string.block_ads_screen_title), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAStoreTheScreenSaysSoAndCloses() {
        // installPlayStore is not called here, so no billing service answers the bind intent.
        val activity = open()
        assertTrue(activity.isFinishing)
        assertEquals("Billing service unavailable on device.", ShadowToast.getTextOfLatestToast())
    }
}
