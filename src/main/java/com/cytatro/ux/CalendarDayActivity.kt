/*
 * Shows the reminders of a single day: the day arrives as an ISO string extra, becomes the toolbar
 * title, and is passed with an optional focused reminder URI into a BZListFragment hosted in
 * fragment_content. Menu items and the floating button open detail screens preset to that day and
 * log analytics events. A BannerView is shown or hidden on each resume. When ads apply, the MoPub
 * SDK is initialized in onStart, and SdkInitListener settles GDPR consent before refreshing the
 * banner. bannerView is set in onCreate, which every later lifecycle callback relies on.
 */
package com.cytatro.ux

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.NotificationManagerCompat

import app.provider.BzzzContract
import app.reminder.list.ImmLeakFixActivity
import app.date.ConsentUtils
import app.date.DateUtils
import app.date.Prefs

import androidx.core.content.ContextCompat

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.cytatro.pro.R
import com.cytatro.ui.banner.AdsBannerView
import com.cytatro.ui.banner.BannerView
import com.cytatro.ui.banner.NotificationsBannerView
import com.cytatro.ui.banner.RateBannerView
import com.cytatro.ux.base.BZListFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener

import java.lang.ref.WeakReference

class CalendarDayActivity : ImmLeakFixActivity() {
    private lateinit var timeWrapper: DateUtils.TimeWrapper
    /**
     * Forwarded unchanged to the list fragment; false when the launching intent did not set it, as
     * with start().
     */
    private var activateActions: Boolean = false
    private lateinit var bannerView: BannerView
    /**
     * Nullable because it is assigned only at the end of onCreate, so every logEvent call goes
     * through a safe call.
     */
    private var analytics: FirebaseAnalytics? = null
    private lateinit var prefsWrapper: Prefs.Settings2

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the options menu so it is inflated again under the new configuration.
        invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prefsWrapper = Prefs.Settings2(this)
        // Theme, orientation and language are applied before super.onCreate and setContentView,
        // since a theme set later would not affect the already inflated views.
        setTheme(prefsWrapper.appTheme.noTitleBarTheme)
        prefsWrapper.applyOrientation(this)
        prefsWrapper.applyLanguage(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar_day)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        timeWrapper = DateUtils.TimeWrapper(intent.getStringExtra("extra_day"))
        activateActions = intent.getBooleanExtra("extra_activate_actions", false)
        // The URI is read once and used twice: to dismiss the notification here and to tell the
        // fragment which reminder to focus.
        val focusedBzzzUri = intent.data // non-null on click notification
        if (focusedBzzzUri != null) {
            // Cancels the notification whose id is the reminder id plus 2, so opening the day from
            // a notification clears it.
            NotificationManagerCompat.from(this).cancel(BzzzContract.getBzzzId(focusedBzzzUri).toInt() + 2)
        }
        val title =
            timeWrapper.formatRelativeDay(this, false, DateUtils.TimeWrapper().year != timeWrapper.year, false).capitalize()
        if (supportActionBar != null) {
            supportActionBar?.setTitle(title)
        }
        MoPub.onCreate(this)
        if (BannerView.shouldShowAds(prefsWrapper)) {
            // Initialize the Amazon Mobile Ads client.
            AdRegistration.getInstance("YOUR_AMAZON_APP_KEY", this)
            // Use MoPub's MRAID policy for the ads.
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB)
            //To Enable Test mode for your ads, set the following API to 'true'.
            AdRegistration.enableTesting(false)
        }
        bannerView = findViewById<BannerView>(R.id.shieldStacked)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = BZListFragment()
            val arguments = Bundle()
            arguments.putInt("extra_type", 0)
            arguments.putBoolean("extra_need_sections", false)
            arguments.putString("extra_today", timeWrapper.toIsoString())
            arguments.putParcelable("focused_bzzz", focusedBzzzUri)
            arguments.putBoolean("activate_actions", activateActions)
            fragment.arguments = arguments
            transaction.add(R.id.fragment_content, fragment)
            transaction.commit()
        }
        analytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.calendar_day, menu)
        return true
    }

    override fun onDestroy() {
        bannerView.destroyAdView()
        super.onDestroy()
    }

    fun onFabClick(v: View) {
        // Cut the event name to 32 characters
        var event = "ADD_RMNDR_CALENDAR_DAY"
        if (event.length >= 32) {
            event = event.substring(0, 32)
        }
        // Bundle.EMPTY logs the event with no parameters.
        analytics?.logEvent(event, Bundle.EMPTY)
        BZDetailsActivity.launchAtTime(this, v, timeWrapper)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_calendar_day_add_birthday -> {
                // The birthday is built for the shown day first, then handed to the details screen
                // with no source view.
                val bzzz = BDayDetailsActivity.createBirthdayBzzz(this, timeWrapper)
                BDayDetailsActivity.launch(this, null, bzzz)
                analytics?.logEvent("ADD_BDAY_CALENDAR_DAY", Bundle.EMPTY)
            }
            R.id.menu_calendar_day_add_reminder -> {
                BZDetailsActivity.launchAtTime(this, null, timeWrapper)
                analytics?.logEvent("ADD_RMNDR_CALENDAR_DAY", Bundle.EMPTY)
            }
            R.id.menu_calendar_day_send_reminder -> {
                val bzzzToSend = BZDetailsActivity.createDefault(this)
                // Copies the day's calendar onto a default reminder so the send screen opens
                // preset to this day.
                bzzzToSend.dateBzzz = timeWrapper.calendar
                BZDetailsActivity.launch(this, null, bzzzToSend, false, true)
                analytics?.logEvent("ADD_RMNDR_CALENDAR_DAY", Bundle.EMPTY)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Banners appear when the rate banner or ads qualify; otherwise only when notifications
        // are disabled, so the notification banner can prompt the user.
        val showBanners = if (RateBannerView.shouldShowRateBanner(prefsWrapper) ||
        AdsBannerView.shouldShowAds(prefsWrapper)) {
            true
        } else {
            NotificationsBannerView.isNotificationsDisabled(this)
        }
        bannerView.visibility = if (showBanners) View.VISIBLE else View.GONE
        // Runs on every resume, so banner state follows preference changes made in other screens.
        bannerView.refreshVisibility(false)
    }

    override fun onStart() {
        super.onStart()

        if (BannerView.shouldShowAds(prefsWrapper)) {
            // The SDK is initialized once per process; later starts skip straight to refreshing
            // the banner, while the first start waits for SdkInitListener to do it.
            if (!MoPub.isSdkInitialized()) {
                val configBuilder = SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID")
                MoPub.initializeSdk(this, configBuilder.build(),
                        CalendarDayActivity.SdkInitListener(this))
            } else {
                bannerView.refreshVisibility(true)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops any pending ad request and informs MoPub, so no ad work continues while the
        // activity is not visible.
        bannerView.stopApsRequest()
        MoPub.onStop(this)
    }

    /**
     * Holds the activity only weakly, so a slow SDK callback cannot keep a finished activity in
     * memory; if it has already been collected, the callback does nothing.
     */
    class SdkInitListener(activity: CalendarDayActivity) : SdkInitializationListener {
        val activityReference: WeakReference<CalendarDayActivity>

        init {
            this.activityReference = WeakReference(activity)
        }

        override fun onInitializationFinished() {
            val activity = activityReference.get()
            if (activity != null) {
                val personalInformationManager = MoPub.getPersonalInformationManager()
                // Under GDPR the Amazon client is told to use MoPub's consent platform. The
                // consent dialog is loaded only when MoPub requests it; otherwise the stored
                // consent status is applied at once.
                if (personalInformationManager != null && personalInformationManager.gdprApplies() == true) {
                    AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP)
                    if (personalInformationManager.shouldShowConsentDialog()) {
                        val consentDialogCallback = ConsentUtils.ConsentDialogCallback()
                        personalInformationManager.loadConsentDialog(consentDialogCallback)
                    } else {
                        ConsentUtils.applyConsentStatus(personalInformationManager.getPersonalInfoConsentStatus())
                    }
                }

                // Refreshes the banner whether or not GDPR applies, so ads can load once
                // initialization ends.
                activity.bannerView.refreshVisibility()
            }
        }
    }

    companion object {
        val TAG: String = CalendarDayActivity::class.java.simpleName

        fun start(sourceActivity: Activity, view: View?, timeWrapper: DateUtils.TimeWrapper) {
            val intent = Intent(sourceActivity, CalendarDayActivity::class.java)
            intent.putExtra("extra_day", timeWrapper.toIsoString())
            if (view != null) {
                // Scales the new screen up from a zero-size rectangle at the tapped view's
                // top-left corner; with no view, the default transition is used.
                val options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, 0, 0)
                ContextCompat.startActivity(sourceActivity, intent, options.toBundle())
            } else {
                sourceActivity.startActivity(intent)
            }
        }
    }
}
