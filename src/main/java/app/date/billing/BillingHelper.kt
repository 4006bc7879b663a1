/*
 * The helper's state is shared between calls. queryInventory must report success before
 * checkPurchase or purchase can work. purchase stores the request code and listener, and
 * handleActivityResult checks them and then clears them. dispose unbinds and drops all of it.
 * Failures reach the listener as a BillingResult code rather than as a thrown exception.
 */
package app.date.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import app.billing.BillingService
import org.json.JSONException
import org.json.JSONObject

/**
 * In-app billing (API 3) over the Play Store's billing service, reached through [BillingService].
 * One helper per screen: queryInventory binds the service, checkPurchase lists what is owned,
 * purchase starts the store's buy screen and handleActivityResult reads what it hands back.
 * Response codes are the store's, plus -1001 (remote exception), -1002 (bad response),
 * -1005 (user cancelled), -1008 (not set up).
 */
class BillingHelper private constructor(context: Context) {
    private val context = context.applicationContext
    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose; while it is
     * null, checkPurchase and purchase answer -1008.
     */
    private var service: BillingService? = null
    /**
     * Kept so dispose can unbind; stays null when binding failed.
     */
    private var connection: ServiceConnection? = null
    /**
     * -1 means no purchase is pending.
     */
    private var purchaseRequestCode = -1
    private var finishListener: FinishListener? = null

    interface ResultListener {
        fun onResult(result: BillingResult)
    }

    interface StatusListener {
        fun onPurchaseChecked(result: BillingResult, inventory: Inventory?)
    }

    interface FinishListener {
        fun onPurchaseFinished(result: BillingResult, purchase: Purchase?)
    }

    /** Binds the store's billing service and tells whether in-app billing is supported. */
    fun queryInventory(listener: ResultListener) {
        // Limiting the intent to the store package makes the bind explicit, which bindService
        // requires from Android 5.0 on.
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        // When no service resolves, code 3 is reported at once, without binding.
        if (context.packageManager.queryIntentServices(intent, 0).isEmpty()) {
            listener.onResult(BillingResult(3, "Billing service unavailable on device."))
            return
        }
        val newConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                val connected = BillingService.BillingServiceStub.asInterface(binder)
                service = connected
                val code = try {
                    // Asks about API version 3 for in-app items, where 0 means supported; a null
                    // interface gives -1008 and a RemoteException gives -1001.
                    connected?.getIntResult(3, context.packageName, "inapp") ?: -1008
                } catch (e: RemoteException) {
                    -1001
                }
                // The answer arrives in this connection callback, after queryInventory has already
                // returned.
                listener.onResult(BillingResult(code, if (code == 0) "Setup successful." else "Error checking for billing v3 support."))
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
            }
        }
        connection = newConnection
        // When bindService fails, the connection is cleared so dispose does not unbind something
        // that was never bound.
        if (!context.bindService(intent, newConnection, Context.BIND_AUTO_CREATE)) {
            connection = null
            listener.onResult(BillingResult(3, "Billing service unavailable on device."))
        }
    }

    /** Lists the in-app items the store says are owned. */
    fun checkPurchase(listener: StatusListener) {
        val connected = service ?: return listener.onPurchaseChecked(BillingResult(-1008, "Billing is not set up."), null)
        val inventory = Inventory()
        var continuationToken: String? = null
        try {
            // The store returns owned items in pages, and each answer's continuation token is
            // passed to the next call. For example, the first call with null returns items and
            // token T; the call with T returns the rest and no token, so the loop stops.
            do {
                val answer = connected.getBundleForType(3, context.packageName, "inapp", continuationToken)
                        ?: return listener.onPurchaseChecked(BillingResult(-1002, "Bad response from the store."), null)
                // A missing RESPONSE_CODE reads as 0 and counts as success.
                val code = answer.getInt("RESPONSE_CODE")
                if (code != 0) {
                    return listener.onPurchaseChecked(BillingResult(code, "Error refreshing inventory."), null)
                }
                answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST")?.forEach { data ->
                    val purchase = Purchase.fromJson(data)
                    // Keyed by productId, so a repeated id keeps the purchase from the later page.
                    inventory.purchases[purchase.itemId] = purchase
                }
                continuationToken = answer.getString("INAPP_CONTINUATION_TOKEN")
            } while (!continuationToken.isNullOrEmpty())
        } catch (e: RemoteException) {
            return listener.onPurchaseChecked(BillingResult(-1001, "Remote exception while refreshing inventory."), null)
        } catch (e: JSONException) {
            return listener.onPurchaseChecked(BillingResult(-1002, "Bad purchase data from the store."), null)
        }
        // Reached only after every page has been read without error.
        listener.onPurchaseChecked(BillingResult(0, "Inventory refresh successful."), inventory)
    }

    /** Opens the store's buy screen for [sku]; its answer comes back through handleActivityResult. */
    fun purchase(activity: Activity, sku: String, requestCode: Int = 1, listener: FinishListener) {
        val connected = service ?: return listener.onPurchaseFinished(BillingResult(-1008, "Billing is not set up."), null)
        try {
            val answer = connected.getBundleWithExtras(3, context.packageName, sku, "inapp", "")
            // A null bundle gives -1002; a missing code reads as 0, so the null check on
            // BUY_INTENT is what refuses such a bundle.
            val code = answer?.getInt("RESPONSE_CODE") ?: -1002
            val buyIntent = answer?.getParcelable<PendingIntent>("BUY_INTENT")
            if (code != 0 || buyIntent == null) {
                return listener.onPurchaseFinished(BillingResult(code, "Unable to buy item."), null)
            }
            // Stored only once the buy intent is ready, so a refused start leaves any earlier
            // pending request as it was.
            purchaseRequestCode = requestCode
            finishListener = listener
            // The answer goes to the activity's onActivityResult, which has to pass it to
            // handleActivityResult with the same request code.
            activity.startIntentSenderForResult(buyIntent.intentSender, requestCode, Intent(), 0, 0, 0)
        } catch (e: RemoteException) {
            listener.onPurchaseFinished(BillingResult(-1001, "Remote exception while starting purchase flow."), null)
        }
    }

    /** Reads the buy screen's answer; false when the result is not for the pending purchase. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != purchaseRequestCode) return false
        val listener = finishListener ?: return false
        // Cleared before the listener runs, so each pending purchase is reported once and a
        // repeated result returns false.
        finishListener = null
        purchaseRequestCode = -1
        // A missing or non-Int code becomes 0.
        val code = data?.extras?.get("RESPONSE_CODE") as? Int ?: 0
        val purchaseData = data?.getStringExtra("INAPP_PURCHASE_DATA")
        when {
            // Success needs RESULT_OK, code 0 and purchase data. For example, RESULT_OK with code
            // 7 falls to the last branch and reports 7, while RESULT_OK with code 0 but no data
            // reports -1002.
            resultCode == Activity.RESULT_OK && code == 0 && purchaseData != null -> try {
                listener.onPurchaseFinished(BillingResult(0, "Success"), Purchase.fromJson(purchaseData))
            } catch (e: JSONException) {
                listener.onPurchaseFinished(BillingResult(-1002, "Failed to parse purchase data."), null)
            }
            // RESULT_CANCELED reports -1005 whatever code came back.
            resultCode == Activity.RESULT_CANCELED -> listener.onPurchaseFinished(BillingResult(-1005, "User canceled."), null)
            else -> listener.onPurchaseFinished(BillingResult(if (code != 0) code else -1002, "Problem purchasing item."), null)
        }
        return true
    }

    fun dispose() {
        // Unbinds only when a connection was kept. After this, calls report -1008 until
        // queryInventory binds again.
        connection?.let { context.unbindService(it) }
        connection = null
        service = null
        finishListener = null
    }

    companion object {
        /**
         * Each call builds a new helper with its own binding; as written, the result is never
         * null.
         */
        fun getInstance(context: Context): BillingHelper? = BillingHelper(context)
    }
}

class BillingResult(val responseCode: Int, val message: String) {
    /**
     * Only code 0 is success; store errors and the negative local codes are all failures.
     */
    val isSuccess: Boolean
        get() = responseCode == 0
    val isFailure: Boolean
        get() = !isSuccess
}

/** The in-app items owned, by product id. */
class Inventory {
    val purchases = HashMap<String, Purchase>()
}

class Purchase(val itemId: String) {
    companion object {
        /**
         * Only productId is read; a missing key throws JSONException, which checkPurchase and
         * handleActivityResult turn into -1002.
         */
        fun fromJson(json: String): Purchase = Purchase(JSONObject(json).getString("productId"))
    }
}
