/*
 * Shows a rate-the-app banner with a dismiss button and a button that opens the store listing, and
 * it is visible only when shouldShowRateBanner allows. Each constructor runs initViews, which gets
 * the analytics instance and inflates the layout. It then binds btn1 and btn2 to ClickHandler
 * instances of kind 0 and 1, and builds the Settings2 wrapper that both the visibility check and
 * the handlers read. Either button stores the "rated" flag, so the banner does not qualify again,
 * and sends the rescheduled broadcast.
 */
package com.cytatro.ui.banner

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import app.date.Prefs.Settings2

import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class RateBannerView : FrameLayout {

    private var analytics: FirebaseAnalytics? = null

    internal lateinit var cancelBtn: Button
    internal lateinit var okBtn: Button

    internal lateinit var prefsWrapper: Settings2

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    fun initViews(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)

        val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.custom_banner_rate, this, true)

        cancelBtn = findViewById(R.id.btn1)
        okBtn = findViewById(R.id.btn2)

        // Kind 0 dismisses and kind 1 rates. The handler keeps the banner so it can reach
        // analytics and prefsWrapper; prefsWrapper is assigned a few lines below, before any click
        // can be delivered.
        cancelBtn.setOnClickListener(ClickHandler(0, this, context))
        okBtn.setOnClickListener(ClickHandler(1, this, context))

        prefsWrapper = Settings2(context)
        visibility = if (shouldShowRateBanner(prefsWrapper)) VISIBLE else View.GONE
    }

    /**
     * Handles both buttons, chosen by kind, and any kind other than 0 or 1 does nothing.
     */
    private class ClickHandler(private val kind: Int,
                               private val banner: RateBannerView,
                               private val context: Context) : View.OnClickListener {

        override fun onClick(view: View) {
            if (kind == 0) {
                // Events are logged only when the construction context is an Activity, but with
                // any other context the click still updates prefs and broadcasts.
                if (context is Activity) {
                    banner.analytics?.logEvent("SHIELD_RATE_DISMISSED", Bundle.EMPTY)
                }
                banner.prefsWrapper.prefs.edit().putBoolean("rated", true).apply()
                banner.context.sendBroadcast(Intent("com.cytatro.pro.action_rescheduled"))
                banner.visibility = View.GONE
            } else if (kind == 1) {
                if (context is Activity) {
                    banner.analytics?.logEvent("SHIELD_RATE_GO_TO_PLAY_STORE", Bundle.EMPTY)
                }
                banner.prefsWrapper.prefs.edit().putBoolean("rated", true).apply()
                banner.context.sendBroadcast(Intent("com.cytatro.pro.action_rescheduled"))
                // Unlike dismiss, this branch leaves the banner visible. The market scheme needs
                // an installed store app to resolve it; when none does, startActivity throws
                // ActivityNotFoundException and the web listing is opened instead.
                try {
                    val appUri = Uri.parse("market://details?id=" + banner.context.packageName)
                    val appIntent = Intent(Intent.ACTION_VIEW, appUri)
                    banner.context.startActivity(appIntent)
                } catch (ex: ActivityNotFoundException) {
                    val siteUri = Uri.parse("http://play.google.com/store/apps/details?id=" + banner.context.packageName)
                    val siteIntent = Intent(Intent.ACTION_VIEW, siteUri)
                    banner.context.startActivity(siteIntent)
                }
            }
        }
    }

    companion object {

        private val TAG: String = RateBannerView::class.java.simpleName

        /**
         * Adds seven days to the object returned by getInstallDate and requires that moment to be
         * past. For example, an install seven days and one hour ago passes, while one six days ago
         * does not. The banner also needs ads not to be shown, no "rated" flag yet, and
         * first_bzzz_set already stored as true.
         */
        fun shouldShowRateBanner(prefsWrapper: Settings2): Boolean {
            val nowPlusWeek = prefsWrapper.getInstallDate().apply {
                addMillis(7 * DateUtils.DAY_IN_MILLIS)
            }

            return nowPlusWeek.isPast
                    && !AdsBannerView.shouldShowAds(prefsWrapper)
                    && !prefsWrapper.prefs.getBoolean("rated", false)
                    && prefsWrapper.prefs.getBoolean("first_bzzz_set", false)
        }
    }
}
