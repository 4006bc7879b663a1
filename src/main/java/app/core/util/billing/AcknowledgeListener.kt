package app.core.util.billing

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.app.util.Resource
import com.cytatro.utils.billing.BillingClientLifecycle

/**
 * Hears the acknowledgement of a new purchase of [sku]. Once the store has it, the purchase is
 * stored as owned and the screen that started it hears that the purchase is complete.
 */
class AcknowledgeListener(private val lifecycle: BillingClientLifecycle, private val sku: String) :
        AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        Log.d("AcknowledgeListener", "acknowledgePurchase: ${billingResult.responseCode} ${billingResult.debugMessage}")
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        if (lifecycle.purchaseStorage.getSubscriptionSkus().contains(sku)) {
            lifecycle.purchaseStorage.setSubscribed(true)
        } else {
            lifecycle.purchaseStorage.setInAppPurchased(true)
        }
        lifecycle.mutableEvent.postValue(Resource(Unit))
    }
}
