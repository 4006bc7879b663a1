package app.core.util

import android.content.Context
import app.date.Prefs

/**
 * Where BillingClientLifecycle keeps what Play Billing says is owned, over the app's settings:
 * an in-app purchase (block_ads or a discount of it) is the ads-blocked flag; the subscription
 * products are the one stored under "SubscriptionSku".
 */
object PurchaseStorage {
    class Storage(context: Context) {
        private val settings = Prefs.Settings2(context)

        fun getSubscriptionSkus(): List<String> =
                settings.prefs.getString("SubscriptionSku", null)?.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList()

        fun setInAppPurchased(purchased: Boolean) = settings.setAdsBlocked(purchased)

        fun setSubscribed(subscribed: Boolean) = settings.prefs.edit().putBoolean("is_subscribed", subscribed).apply()
    }
}
