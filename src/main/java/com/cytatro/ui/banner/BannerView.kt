/*
 * Stacks three banners from one layout (a rate prompt, the ad slot and a notifications reminder)
 * and shows each one according to its own predicate. The host calls refreshVisibility to
 * re-evaluate them and, optionally, start an APS bid. destroyAdView and stopApsRequest tear down
 * the ad side, and inflateViews must have run first, which the constructors guarantee.
 */
package com.cytatro.ui.banner

import app.date.Prefs
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.cytatro.pro.R

class BannerView : FrameLayout {

    companion object {
        /**
         * Delegates, so callers can check ad eligibility without referencing AdsBannerView.
         */
        fun shouldShowAds(prefsWrapper: Prefs.Settings2) : Boolean = AdsBannerView.shouldShowAds(prefsWrapper)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateViews()
    }

    constructor(context: Context) : super(context) {
        inflateViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateViews()
    }

    //**********************************************************************************************
    // View
    //**********************************************************************************************

    private lateinit var rateBannerView: RateBannerView
    private lateinit var adsBannerView: AdsBannerView
    private lateinit var notificationBannerView: NotificationsBannerView

    fun inflateViews() {
        val layoutInflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.custom_banner_main, this, true)

        rateBannerView = findViewById(R.id.bannerRate)
        adsBannerView = findViewById(R.id.bannerAds)
        notificationBannerView = findViewById(R.id.bannerNotifications)
    }

    /**
     * Passing false re-evaluates visibility without starting a bid; with true, a bid starts only
     * when the ad banner is shown, reusing the current loader or creating one.
     */
    fun refreshVisibility(pPerformRequest : Boolean = true){
        val showRateBanner = RateBannerView.shouldShowRateBanner(rateBannerView.prefsWrapper)
        rateBannerView.visibility = if(showRateBanner) View.VISIBLE else View.GONE

        // adsBannerView.prefsWrapper is set in AdsBannerView.initViews, which runs during
        // inflation.
        val showAdsBanner = AdsBannerView.shouldShowAds(adsBannerView.prefsWrapper)
        adsBannerView.visibility = if(showAdsBanner) View.VISIBLE else View.GONE
        if(pPerformRequest && showAdsBanner) {
            if (adsBannerView.apsLoader == null) {
                adsBannerView.apsLoader = adsBannerView.createApsRequest()
            }
            adsBannerView.apsLoader?.loadAd(adsBannerView.bidCallback)
        }
        // The reminder is visible only while isNotificationsDisabled reports true for the view's
        // context.
        val showNotificationsBanner = NotificationsBannerView.isNotificationsDisabled(notificationBannerView.context)
        notificationBannerView.visibility = if(showNotificationsBanner) View.VISIBLE else View.GONE
    }

    fun destroyAdView(){
        // The listener is detached before destroy so MoPub callbacks cannot reach the view
        // afterwards; setting adView to null makes later APS callbacks skip loading.
        adsBannerView.adView?.bannerAdListener = null
        adsBannerView.adView?.destroy()
        adsBannerView.adView = null
    }

    fun stopApsRequest(){
        // The loader is stopped and then dropped, so the next refreshVisibility or retry builds a
        // new request.
        adsBannerView.apsLoader?.stop()
        adsBannerView.apsLoader = null
    }
}
