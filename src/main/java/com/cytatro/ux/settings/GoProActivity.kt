/*
 * The screen sells a single in-app item that turns ads off. It shows feature slides in a tabbed
 * ViewPager and checks billing state as soon as it opens. On open, queryInventory reports to
 * PurchaseResultListener, which calls checkPurchase. PurchaseStatusListener then stores the
 * ads-blocked preference and closes the screen if any of the four item ids is already owned.
 * Pressing the buy button either sends the user to the discount screen (when the remote-config
 * holiday flag is on) or starts a purchase whose outcome reaches PurchaseFinishListener. Every
 * listener except the dialog's OK handler reaches the activity through a WeakReference, so a late
 * callback after the activity is gone does nothing.
 */
package com.cytatro.ux.settings

import app.date.AccountUtils
import app.date.Prefs
import app.date.billing.BillingHelper
import app.date.billing.BillingResult
import app.date.billing.Inventory
import app.date.billing.Purchase
import app.network.SyncAdapter
import app.reminder.list.ImmLeakFixActivity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.cytatro.pro.R
import com.cytatro.ui.SlidingTabLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.lang.ref.WeakReference

class GoProActivity : ImmLeakFixActivity() {
    /**
     * prefsWrapper, config and accountUtils are set only in onCreate, and any listener that reads
     * them must run after that.
     */
    lateinit var prefsWrapper: Prefs.Settings2
    lateinit var config: FirebaseRemoteConfig
    lateinit var accountUtils: AccountUtils
    private var billingHelper: BillingHelper? = null
    /**
     * This holds the last alert shown, so onPause can dismiss it if it is still on screen.
     */
    private var activeDialog: Dialog? = null
    /**
     * This blocks a second purchase flow when the button is clicked again before the first
     * finishes. PurchaseFinishListener clears it on every outcome.
     */
    private var purchaseInProgress = false
    private var analytics: FirebaseAnalytics? = null
    /**
     * Each listener is created once per activity and holds only a weak reference back to it.
     */
    private val buyClickListener = BuyClickListener(this)
    private var configFetchListener = ConfigFetchListener(this)
    private val purchaseResultListener = PurchaseResultListener(this)
    private val purchaseStatusListener = PurchaseStatusListener(this)
    private val purchaseFinishListener = PurchaseFinishListener(this)

    internal lateinit var viewPager: ViewPager
    internal lateinit var slidingTabLayout: SlidingTabLayout
    internal lateinit var progressBar: ProgressBar
    internal lateinit var buyButton: Button

    /**
     * Only discount_percent values 25, 50 and 75 open the discount screen, and any other value
     * does nothing. For example, 50 gives formattedDiscount "-50%" and item id
     * "block_ads_discount_50". The picture is preloaded through Glide before the next screen needs
     * it.
     */
    private fun showHolidayPromotion() {
        val discountPercent = config.getLong("discount_percent").toInt()
        val formattedDiscount = "-$discountPercent%"
        val discountTitle = config.getString("discount_title")
        val discountDescription = config.getString("discount_description")
        val discountPicture = config.getString("discount_picture")
        Glide.with(this).load(discountPicture).preload()
        when (discountPercent) {
            25 -> {
                GoProDiscountActivity.start(this, discountPicture, discountTitle, discountDescription, formattedDiscount, "block_ads_discount_25")
                analytics?.logEvent("GO_PRO_ADVICE_DISCOUNT_25", Bundle.EMPTY)
            }
            50 -> {
                GoProDiscountActivity.start(this, discountPicture, discountTitle, discountDescription, formattedDiscount, "block_ads_discount_50")
                analytics?.logEvent("GO_PRO_ADVICE_DISCOUNT_50", Bundle.EMPTY)
            }
            75 -> {
                GoProDiscountActivity.start(this, discountPicture, discountTitle, discountDescription, formattedDiscount, "block_ads_discount_75")
                analytics?.logEvent("GO_PRO_ADVICE_DISCOUNT_75", Bundle.EMPTY)
            }
        }
    }

    /**
     * Request code 1 is passed to the billing helper. For code 2, any result other than RESULT_OK
     * closes the screen, and OK shows a success dialog that cannot be cancelled. Its button closes
     * the screen too.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> billingHelper?.handleActivityResult(requestCode, resultCode, data)
            2 -> if (resultCode != RESULT_OK) {
                finish()
            } else {
                AlertDialog.Builder(this).setMessage(R.string.block_ads_success_message)
                        .setPositiveButton(R.string.ok) { di, i ->
                            di.dismiss()
                            finish()
                        }
                        .setCancelable(false)
                        .create().run {
                            activeDialog = this
                            show()
                        }
            }
        }
    }

    /**
     * Back first returns to slide 0. On slide 0 it opens the holiday promotion while the flag is
     * on, and only then falls back to the default close.
     */
    override fun onBackPressed() {
        when {
            viewPager.currentItem != 0 -> viewPager.currentItem = 0
            config.getBoolean("holiday_promotion_enabled") -> showHolidayPromotion()
            else -> super.onBackPressed()
        }
    }

    /**
     * The theme, orientation and language are applied before super.onCreate and setContentView, so
     * the inflated layout picks them up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefsWrapper = Prefs.Settings2(this)
        setTheme(prefsWrapper.appTheme.noTitleBarTheme)
        prefsWrapper.applyOrientation(this)
        prefsWrapper.applyLanguage(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_pro)
        slidingTabLayout = findViewById(R.id.slidingTabLayout)
        viewPager = findViewById(R.id.viewPager1)
        buyButton = findViewById(R.id.btn1)
        progressBar = findViewById(R.id.progressBar1)
        viewPager.setPageTransformer(true, ScalePageTransformer())
        viewPager.adapter = GoProPagerAdapter(this)
        buyButton.setOnClickListener(buyClickListener)
        slidingTabLayout.setDividerColors(resources.getColor(android.R.color.transparent))
        slidingTabLayout.setSelectedIndicatorColors(resources.getColor(R.color.red_700))
        slidingTabLayout.setViewPager(viewPager)
        slidingTabLayout.setOnPageChangeListener(PageChangeListener(this))
        // The inventory query starts before config is assigned. Its result path does not read
        // config.
        billingHelper = BillingHelper.getInstance(this)
        billingHelper?.queryInventory(purchaseResultListener)
        analytics = FirebaseAnalytics.getInstance(this)

        // An intent with a data URI is logged as coming from an ad. Otherwise the EXTRA_FROM code
        // chooses the event, with a missing extra treated as FROM_MENU and an unknown code logging
        // nothing.
        if(intent.data != null) {
            analytics?.logEvent("GO_PRO_FROM_AD", Bundle.EMPTY)
        } else {
            when (intent.getIntExtra(EXTRA_FROM, FROM_MENU)) {
                FROM_PRELOADED_AD -> analytics?.logEvent("GO_PRO_FROM_PRELOADED_AD", Bundle.EMPTY)
                FROM_MENU -> analytics?.logEvent("GO_PRO_FROM_MENU", Bundle.EMPTY)
                FROM_SETTINGS_RINGTONE -> analytics?.logEvent("GO_PRO_FROM_SETTINGS_RINGTONE", Bundle.EMPTY)
                FROM_SETTINGS_STREAM -> analytics?.logEvent("GO_PRO_FROM_SETTINGS_STREAM", Bundle.EMPTY)
                FROM_SETTINGS_SUPPORT -> analytics?.logEvent("GO_PRO_FROM_SETTINGS_SUPPORT", Bundle.EMPTY)
                FROM_SYNC -> analytics?.logEvent("GO_PRO_FROM_SYNC", Bundle.EMPTY)
                FROM_SETTINGS_ADS -> analytics?.logEvent("GO_PRO_FROM_SETTINGS_ADS", Bundle.EMPTY)
            }
        }

        config = FirebaseRemoteConfig.getInstance()
        config.setDefaults(R.xml.remote_config_defaults)
        config.setConfigSettings(
                FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build()
        )
        // Developer mode was just switched off, so this gives 86,400 seconds: fetched values are
        // cached for one day.
        val cacheExpiration: Long = if (config.info.configSettings.isDeveloperModeEnabled) {
            0
        } else {
            60 * 60 * 24
        }
        // The listener is tied to this activity. Fetched values become active only when the fetch
        // succeeds, so the XML defaults apply until then.
        config.fetch(cacheExpiration).addOnCompleteListener(this, configFetchListener)

        accountUtils = AccountUtils(this)

        // This extra starts the purchase at once by simulating a click. It must come last, because
        // the click reads config and billingHelper.
        if(intent.hasExtra("request_purchase_flow")) {
            buyButton.performClick()
        }
    }

    /**
     * billingHelper is cleared after dispose, so any later billingHelper?. call does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingHelper?.dispose()
        billingHelper = null
    }

    /**
     * Each feature click logs its own event and then jumps the pager to the matching SLIDE_*
     * index.
     */
    fun onGoProNoAdsClick(view: View) {
        analytics?.logEvent("GO_PRO_FEATURE_NO_ADS")
        viewPager.currentItem = SLIDE_NO_ADS
    }

    fun onGoProPayClick(view: View) {
        analytics?.logEvent("GO_PRO_FEATURE_PAYMENT")
        viewPager.currentItem = SLIDE_PAYMENT
    }

    fun onGoProRingtoneClick(view: View) {
        analytics?.logEvent("GO_PRO_FEATURE_RINGTONE");
        viewPager.currentItem = SLIDE_RINGTONE
    }

    fun onGoProSettingsClick(view: View) {
        analytics?.logEvent("GO_PRO_FEATURE_SETTINGS");
        viewPager.currentItem = SLIDE_SETTINGS
    }

    fun onGoProSupportClick(view: View) {
        analytics?.logEvent("GO_PRO_FEATURE_SUPPORT")
        viewPager.currentItem = SLIDE_SUPPORT
    }

    fun onGoProSyncClick(view: View) {
        analytics?.logEvent("GO_PRO_FEATURE_SYNC")
        viewPager.currentItem = SLIDE_SYNC
    }

    /**
     * The toolbar home button goes through onBackPressed, so it follows the same slide-reset and
     * promotion rules.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // A null dialog counts as not showing.
        if (activeDialog?.isShowing() ?: false) {
            activeDialog?.dismiss()
            activeDialog = null
        }
        super.onPause()
    }

    /**
     * Scroll callbacks are ignored. Only page selection logs an event.
     */
    private class PageChangeListener(activity: GoProActivity) : ViewPager.OnPageChangeListener {
        private val activityRef = WeakReference(activity)

        override fun onPageScrolled(i: Int, v: Float, i2: Int) {}

        /**
         * Position 0 (the main slide) logs nothing.
         */
        override fun onPageSelected(position: Int) {
            activityRef.get()?.apply {
                when (position) {
                    SLIDE_SYNC -> analytics?.logEvent("GO_PRO_SCROLL_SYNC")
                    SLIDE_SETTINGS -> analytics?.logEvent("GO_PRO_SCROLL_SETTINGS")
                    SLIDE_NO_ADS -> analytics?.logEvent("GO_PRO_SCROLL_NO_ADS")
                    SLIDE_RINGTONE -> analytics?.logEvent("GO_PRO_SCROLL_RINGTONE")
                    SLIDE_SUPPORT -> analytics?.logEvent("GO_PRO_SCROLL_SUPPORT")
                    SLIDE_PAYMENT -> analytics?.logEvent("GO_PRO_SCROLL_PAYMENT")
                }
            }
        }

        override fun onPageScrollStateChanged(i: Int) {}
    }

    /**
     * The page shrinks and fades as it moves away from the centre. Pages beyond ±1 are made
     * invisible.
     */
    internal inner class ScalePageTransformer : ViewPager.PageTransformer {
        override fun transformPage(view: View, position: Float) {
            // Despite their names, paddingLeft holds the page width and paddingTop its height.
            val paddingLeft = view.width
            val paddingTop = view.height
            val maxScale = 1f
            val minScale = 0.85f
            val minAlpha = 0.5f

            if (position < -1) {
                view.alpha = 0f
            } else if (position <= 1) {
                // The scale is 1 minus the distance from centre, but never below 0.85. For
                // example, position 0.1 gives 0.9, and any position of 0.15 or more gives 0.85.
                val scaleFactor = Math.max(minScale, maxScale - Math.abs(position))
                val vertMargin = paddingTop * (maxScale - scaleFactor) / 2
                val horzMargin = paddingLeft * (maxScale - scaleFactor) / 2
                if (position < 0) {
                    // A page on the left is nudged right and a page on the right is nudged left.
                    // This offsets the empty space left by scaling.
                    view.translationX = horzMargin - vertMargin / 2
                } else {
                    view.translationX = -horzMargin + vertMargin / 2
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.scaleX = scaleFactor
                // Alpha is mapped linearly from scale 0.85..1 onto 0.5..1. Scale 0.9 gives 0.5 +
                // (0.05 / 0.15) × 0.5 ≈ 0.67.
                view.scaleY = scaleFactor

                // Fade the page relative to its size.
                view.alpha = minAlpha +
                        (scaleFactor - minScale) /
                                (maxScale - minScale) * (maxScale - minAlpha)
            } else {
                view.alpha = 0f
            }
        }
    }

    /**
     * This serves the seven slides in SLIDE_* order. Each view is inflated fresh, added to the
     * container and returned as its own key, which is why isViewFromObject compares by identity.
     */
    private class GoProPagerAdapter(context: Context) : PagerAdapter() {
        private val contextRef = WeakReference(context)

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            contextRef.get()?.apply {
                when (position) {
                    // Inflating with a null parent leaves the view without container layout params
                    // until addView attaches it.
                    SLIDE_MAIN -> with(LayoutInflater.from(this).inflate(R.layout.go_pro_slide_main, null)) {
                        container.addView(this, 0)
                        return this
                    }
                    SLIDE_SYNC -> with(LayoutInflater.from(this).inflate(R.layout.go_pro_slide_sync, null)) {
                        container.addView(this, 0)
                        return this
                    }
                    SLIDE_SETTINGS -> with(LayoutInflater.from(this).inflate(R.layout.go_pro_slide_advanced_settings, null)) {
                        container.addView(this, 0)
                        return this
                    }
                    SLIDE_NO_ADS -> with(LayoutInflater.from(this).inflate(R.layout.go_pro_slide_no_ads, null)) {
                        container.addView(this, 0)
                        return this
                    }
                    SLIDE_RINGTONE -> with(LayoutInflater.from(this).inflate(R.layout.go_pro_slide_ringtone, null)) {
                        container.addView(this, 0)
                        return this
                    }
                    SLIDE_SUPPORT -> with(LayoutInflater.from(this).inflate(R.layout.go_pro_slide_support, null)) {
                        container.addView(this, 0)
                        return this
                    }
                    SLIDE_PAYMENT -> with(LayoutInflater.from(this).inflate(R.layout.go_pro_slide_payment, null)) {
                        container.addView(this, 0)
                        return this
                    }
                    else -> with(View(this)) {
                        container.addView(this, 0)
                        return this
                    }
                }
            }
            // This is reached only when the context has been collected. The returned object is
            // never added to the container.
            return Any()
        }

        /**
         * The count must match the number of SLIDE_* constants.
         */
        override fun getCount() = 7
        override fun isViewFromObject(view: View, `object`: Any) = view == `object`
    }

    private class BuyClickListener(activity: GoProActivity) : View.OnClickListener {
        private val activityRef = WeakReference(activity)

        override fun onClick(v: View) {
            activityRef.get()?.apply {
                // While the holiday flag is on, the button opens the discount screen and never
                // starts the regular purchase.
                if (config.getBoolean("holiday_promotion_enabled")) {
                    showHolidayPromotion()
                } else {
                    analytics?.logEvent("GO_PRO_CLICK_CTA", Bundle.EMPTY)
                    if (!purchaseInProgress) {
                        purchaseInProgress = true
                        // The flag is set before the billing call, so a fast second click cannot
                        // start another flow.
                        billingHelper?.purchase(this, BILLING_ITEM_ID, 1, purchaseFinishListener)
                    }
                }
            }
        }
    }

    private class ConfigFetchListener(activity: GoProActivity) : OnCompleteListener<Void> {
        private val activityRef = WeakReference(activity)
        override fun onComplete(task: Task<Void>) {
            activityRef.get()?.apply {
                // On success the fetched values are activated. A failed fetch leaves the current
                // values in place.
                if (task.isSuccessful) config.activateFetched()
            }
        }
    }

    private class PurchaseResultListener(activity: GoProActivity) : BillingHelper.ResultListener {
        private val activityRef = WeakReference(activity)

        /**
         * A successful inventory setup goes on to checkPurchase. A failure shows the message and
         * closes the screen.
         */
        override fun onResult(result: BillingResult) {
            activityRef.get()?.apply {
                when {
                    result.isSuccess -> {
                        billingHelper?.checkPurchase(purchaseStatusListener)
                    }
                    else -> showErrorAndFinish(this, result.message)
                }
            }
        }
    }

    private class PurchaseStatusListener(activity: GoProActivity) : BillingHelper.StatusListener {
        private val activityRef = WeakReference(activity)
        /**
         * The buy button appears and the spinner hides whatever the result is. A failure then
         * closes the screen.
         */
        override fun onPurchaseChecked(result: BillingResult, inventory: Inventory?) {
            activityRef.get()?.apply {
                buyButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE

                when {
                    result.isFailure -> showErrorAndFinish(this, result.message)
                    else -> {
                        // Elvis binds tighter than ||, so each lookup on a null inventory or null
                        // purchases counts as false on its own. Owning any of the four item ids
                        // counts as blocked.
                        val adBlocked = inventory?.purchases?.containsKey(BILLING_ITEM_ID) ?: false
                                || inventory?.purchases?.containsKey(BILLING_ITEM_ID_DISCOUNT_25) ?: false
                                || inventory?.purchases?.containsKey(BILLING_ITEM_ID_DISCOUNT_50) ?: false
                                || inventory?.purchases?.containsKey(BILLING_ITEM_ID_DISCOUNT_75) ?: false
                        // The flag is written in both cases, so it is set back to false when no
                        // matching item is owned.
                        prefsWrapper.setAdsBlocked(adBlocked)
                        if (adBlocked) {
                            Toast.makeText(applicationContext, R.string.block_ads_screen_title, Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                }
            }
        }
    }

    private class PurchaseFinishListener(activity: GoProActivity) : BillingHelper.FinishListener {
        private val activityRef = WeakReference(activity)
        /**
         * The in-progress flag is cleared first, so the button works again after any outcome.
         */
        override fun onPurchaseFinished(result: BillingResult, purchase: Purchase?) {
            activityRef.get()?.apply {
                purchaseInProgress = false
                val prefsWrapper = prefsWrapper
                val accountUtils = accountUtils
                when {
                    // Response code -1005 is ignored and the screen stays open. Any other failure
                    // shows the message and closes the screen.
                    result.isFailure ->
                        when (result.responseCode) {
                            -1005 -> Unit
                            else -> showErrorAndFinish(this, result.message)
                        }
                    // A successful purchase with any other item id, or with a null purchase, is
                    // left unhandled.
                    purchase?.itemId == BILLING_ITEM_ID
                            || purchase?.itemId == BILLING_ITEM_ID_DISCOUNT_25
                            || purchase?.itemId == BILLING_ITEM_ID_DISCOUNT_50
                            || purchase?.itemId == BILLING_ITEM_ID_DISCOUNT_75 -> {
                        prefsWrapper.setAdsBlocked(true)
                        analytics?.logEvent("GO_PRO_PURCHASE_COMPLETE", Bundle.EMPTY)
                        AlertDialog.Builder(this).setMessage(R.string.block_ads_success_message)
                                .setPositiveButton(R.string.ok, PurchaseCompleteClickListener(this))
                                .setCancelable(false)
                                .create().run {
                                    activeDialog = this
                                    show()
                                }
                        if (accountUtils.hasAccount()) {
                            // Inside with(SyncAdapter), `this` is SyncAdapter, so this@apply is
                            // needed to pass the activity.
                            with(SyncAdapter) {
                                requestSync(this@apply, true, true)
                            }
                        }
                    }
                }
            }
        }

        /**
         * This holds the activity strongly, but only while the dialog it belongs to is alive.
         */
        private class PurchaseCompleteClickListener(val activity: GoProActivity) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                di.dismiss()
                activity.finish()
            }
        }
    }

    companion object {
        private val TAG = GoProActivity::class.java.simpleName

        /**
         * These indices are the pager positions and must match the order used in
         * GoProPagerAdapter.
         */
        private val SLIDE_MAIN = 0
        private val SLIDE_SYNC = 1
        private val SLIDE_SETTINGS = 2
        private val SLIDE_NO_ADS = 3
        private val SLIDE_RINGTONE = 4
        private val SLIDE_SUPPORT = 5
        private val SLIDE_PAYMENT = 6
        private val BILLING_ITEM_ID = "block_ads"
        private val BILLING_ITEM_ID_DISCOUNT_25 = "block_ads_discount_25"
        private val BILLING_ITEM_ID_DISCOUNT_50 = "block_ads_discount_50"
        private val BILLING_ITEM_ID_DISCOUNT_75 = "block_ads_discount_75"

        /**
         * The FROM_* codes are passed by callers of startGoProActivity and are read back in
         * onCreate for logging.
         */
        private val EXTRA_FROM = "from"
        private val FROM_PRELOADED_AD = 1
        private val FROM_MENU = 2
        private val FROM_SETTINGS_RINGTONE = 3
        private val FROM_SETTINGS_STREAM = 4
        private val FROM_SETTINGS_SUPPORT = 5
        private val FROM_SYNC = 8
        private val FROM_SETTINGS_ADS = 7

        fun startGoProActivity(context: Context, from: Int) {
            Intent(context, GoProActivity::class.java).apply {
                putExtra(EXTRA_FROM, from)
                // Only FROM_SYNC launches with FLAG_ACTIVITY_NEW_TASK.
                if (from == FROM_SYNC) flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(this)
            }
        }

        private fun showErrorAndFinish(activity: GoProActivity, text: String) {
            // The toast uses the application context, so it is not tied to the activity that is
            // being finished.
            Toast.makeText(activity.applicationContext, text, Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}

/** Logs an event without parameters; names of 32 characters or more are cut to 32. */
private fun FirebaseAnalytics.logEvent(name: String) {
    // For example, a 40-character name keeps only its first 32 characters.
    val eventName = if (name.length >= 32) name.substring(0, 32) else name
    logEvent(eventName, Bundle.EMPTY)
}
