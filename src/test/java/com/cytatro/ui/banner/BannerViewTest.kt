/*
 * Checks which banners the BannerView strip shows for the saved preferences and the notification
 * state, inside a plain Activity. strip() builds a new view and calls refreshVisibility(false)
 * each time, so every check reads the state as left by the step before it. The rate banner needs
 * the first-reminder flag and an install date at least eight days back, and clicking its button
 * hides it for good.
 */
package com.cytatro.ui.banner

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import app.date.DateUtils
import app.date.Prefs
import com.cytatro.pro.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val settings = Prefs.Settings2(activity)

    private fun strip() = BannerView(activity).apply { refreshVisibility(false) }

    private fun BannerView.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun rateBannerFromTheEighthDayUntilRated() {
        // With only the flag set, the rate banner is still hidden; the install date eight days
        // back (86,400,000 ms a day) is what shows it.
        settings.setFirstBzzzSet(true)
        assertEquals(false, strip().shown(R.id.bannerRate))
        settings.setInstallDate(DateUtils.TimeWrapper().apply { addMillis(-8 * 86_400_000L) })
        val banner = strip()
        assertEquals(true, banner.shown(R.id.bannerRate))
        // findViewById returns the first btn1 in the tree, the rate banner's here; after the tap a
        // new strip no longer shows that banner.
        banner.findViewById<View>(R.id.btn1).performClick()
        assertEquals(false, strip().shown(R.id.bannerRate))
    }

    @Test
    fun notificationsBannerOnlyWhileNotificationsAreOff() {
        assertEquals(false, strip().shown(R.id.bannerNotifications))
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The shadow flag makes areNotificationsEnabled false; the banner's button then opens the
        // app's details screen in system settings.
        shadowOf(manager).setNotificationsEnabled(false)
        val banner = strip()
        assertEquals(true, banner.shown(R.id.bannerNotifications))
        banner.findViewById<View>(R.id.bannerNotifications).findViewById<View>(R.id.btn1).performClick()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }
}
