/*
 * Runs a banner slot that first asks Amazon APS for a bid, then loads a MoPub banner with that
 * bid's keywords, and shows a tap-to-go-pro view until an ad arrives. A caller creates apsLoader
 * with createApsRequest and passes bidCallback to its loadAd. Either callback outcome loads the
 * MoPub banner, and AdsBannerListener then swaps visibility on success or schedules a retry
 * through delayedHandler on failure. The callbacks and listeners reach the view through
 * WeakReference, so they do nothing once the view has been collected; adView and apsLoader are the
 * state they share with BannerView.
 */
package com.cytatro.ui.banner

import app.date.DateUtils
import app.date.HashUtils
import app.date.Prefs
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.cytatro.pro.R
import com.cytatro.ux.settings.GoProActivity
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar

class AdsBannerView : FrameLayout{
    companion object {
        private val TAG = AdsBannerView::class.java.simpleName

        /**
         * Returns true only when all three checks pass; for example, a non-pro install past the
         * offset whose "first_bzzz_set" flag was never written still returns false.
         */
        fun shouldShowAds(prefsWrapper: Prefs.Settings2) : Boolean{
            val showAfter = DateUtils.TimeWrapper(prefsWrapper.getInstallDate())
            // two weeks after the install date, in milliseconds
            showAfter.calendar.add(Calendar.MILLISECOND, 1209600000)
            return showAfter.isPast && prefsWrapper.prefs.getBoolean("first_bzzz_set", false) && !prefsWrapper.isProVersion
        }
    }

    /**
     * Every constructor ends in initViews, so the lateinit fields are set whichever inflation path
     * creates the view.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    //**********************************************************************************************
    // View
    //**********************************************************************************************

    lateinit var prefsWrapper : Prefs.Settings2
    lateinit var gson : Gson
    /**
     * Handler() binds to the looper of the thread that constructs the view, and the retry
     * runnables are posted there.
     */
    lateinit var delayedHandler : Handler

    /**
     * Nullable because BannerView.destroyAdView clears it, so every use below goes through a safe
     * call.
     */
    var adView: MoPubView? = null
    /**
     * Stays null until the first request is made, and stopApsRequest resets it.
     */
    var apsLoader: DTBAdRequest? = null
    /**
     * Covers the ad area until a banner loads, and tapping it opens the go-pro screen.
     */
    lateinit var blockAdsView: View

    fun initViews(context: Context) = with(context){
        prefsWrapper = Prefs.Settings2(context)

        // registerTypeAdapter matches only the exact class, so Calendar and GregorianCalendar each
        // need their own registration.
        val gsonBuilder = GsonBuilder()
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        gsonBuilder.setPrettyPrinting()
        gsonBuilder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
        gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
        gson = gsonBuilder.create()

        delayedHandler = Handler()

        val layoutInflater = this@AdsBannerView.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the layout's children join this FrameLayout and the
        // findViewById calls below can find them.
        layoutInflater.inflate(R.layout.custom_banner_ads, this@AdsBannerView, true)

        adView = findViewById(R.id.adView)
        adView?.adUnitId = "YOUR_MOPUB_AD_UNIT_ID" // Enter your Ad unit ID from www.mopub.com
        adView?.bannerAdListener = AdsBannerListener(this@AdsBannerView)

        blockAdsView = findViewById(R.id.frame1)
        // clickListener is declared further down, but property initializers run before any
        // constructor body, so it is already set here.
        blockAdsView.setOnClickListener(clickListener)
    }

    //**********************************************************************************************
    // Click View
    //**********************************************************************************************

    private val clickListener = AdsBannerClickListener(this)
    /**
     * Passes 1 to startGoProActivity and does nothing if the banner view is gone.
     */
    class AdsBannerClickListener(adsBannerView: AdsBannerView) : View.OnClickListener{
        private val viewRef = WeakReference(adsBannerView)
        override fun onClick(p0: View?) {
            viewRef.get()?.context?.apply {
                GoProActivity.startGoProActivity(this, 1)
            }
        }

    }

    //**********************************************************************************************
    // Amazon APS
    //**********************************************************************************************

    fun createApsRequest() : DTBAdRequest{
        val loader = DTBAdRequest()
        // Requests a 320x50 slot, which matches the HEIGHT_50 MoPub load made by the callbacks.
        loader.setSizes(DTBAdSize(320, 50, "YOUR_APS_SLOT_UUID")) // Enter the Amazon Publisher Service banner unit ID
        loader.setAutoRefresh(25)
        return loader
    }

    /**
     * Public so that BannerView and RetryAdRunnable can pass it to loadAd.
     */
    val bidCallback = AdsBannerCallback(this)
    class AdsBannerCallback(adsBannerView: AdsBannerView) : DTBAdCallback{
        private val viewRef = WeakReference(adsBannerView)
        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
            viewRef.get()?.apply {
                // The bid's keywords go into the MoPub request before loading, so the banner load
                // carries the APS result.
                adView?.setKeywords(dtbAdResponse.moPubKeywords)
                adView?.loadAd(MoPubView.MoPubAdSize.HEIGHT_50)
            }
        }

        override fun onFailure(adError: AdError) {
            viewRef.get()?.apply {
                // On failure the keywords are cleared first, so keywords from an earlier bid do
                // not carry into this load.
                adView?.setKeywords(null)
                adView?.loadAd(MoPubView.MoPubAdSize.HEIGHT_50)
            }
        }
    }

    //**********************************************************************************************
    // MopubBannerAd
    //**********************************************************************************************
    class AdsBannerListener(adsBannerView: AdsBannerView) : MoPubView.BannerAdListener {
        private val viewRef = WeakReference(adsBannerView)
        override fun onBannerLoaded(banner: MoPubView?) {
            viewRef.get()?.apply {
                // Showing the ad and hiding blockAdsView happen together, so only one of the two
                // occupies the slot.
                adView?.visibility = View.VISIBLE
                blockAdsView.visibility = View.INVISIBLE
            }
        }

        override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
            Log.e(TAG, "onBannerFailed(i=$errorCode)")
            viewRef.get()?.apply {
                // The retry runs after 10000 ms and goes back through APS rather than MoPub, so
                // the next banner load gets a fresh bid.
                delayedHandler.postDelayed(RetryAdRunnable(this), 10000)
            }
        }

        override fun onBannerClicked(banner: MoPubView?) {}

        override fun onBannerExpanded(banner: MoPubView?) {}

        override fun onBannerCollapsed(banner: MoPubView?) {}

        class RetryAdRunnable(private val adsView: AdsBannerView) : Runnable{
            override fun run() {
                // A loader cleared by stopApsRequest is rebuilt here; otherwise the existing one
                // is reused.
                if (adsView.apsLoader == null){
                    adsView.apsLoader = adsView.createApsRequest()
                }
                adsView.apsLoader?.loadAd(adsView.bidCallback)
            }
        }
    }
}
