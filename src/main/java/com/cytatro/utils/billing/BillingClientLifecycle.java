/*
 * Wraps a Play Billing client in an object that follows an Android lifecycle and keeps purchase
 * flags in a PurchaseStorage.Storage. On ON_CREATE it builds the client and starts connecting.
 * When setup succeeds, onBillingSetupFinished queries product details and owned purchases. Details
 * go to onSkuDetailsResponse and are published as a SKU-keyed map through LiveData; purchases go
 * to processPurchases, which rewrites the stored in-app and subscription flags and acknowledges
 * new purchases. Purchases completed later arrive in onPurchasesUpdated and take the same
 * processPurchases path. Every billing call reads the billingClient field, so create must run
 * before any of them; destroy closes the connection.
 */
package com.cytatro.utils.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import app.core.util.PurchaseStorage;
import app.core.util.billing.AcknowledgeListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.app.util.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Registers itself as the client's purchase listener, connection listener and SKU-details
 * callback, so all asynchronous billing results come back into this one object.
 */
public final class BillingClientLifecycle implements LifecycleObserver, BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener {

    /**
     * Holds the in-app and subscription flags that processPurchases resets and sets, plus the list
     * of subscription SKUs that decides which purchases count as subscriptions.
     */
    public final PurchaseStorage.Storage purchaseStorage;
    public final MutableLiveData<Map<String, SkuDetails>> mutableSkuDetails;
    public final Application application;
    public static volatile BillingClientLifecycle instance;
    /**
     * Read-only view of mutableSkuDetails for observers; only this class posts new maps into it.
     */
    public final LiveData<Map<String, SkuDetails>> skuDetails;
    /**
     * Stays null until create runs, so every method that reads it checks for null and throws an
     * uninitialized-property exception.
     */
    public BillingClient billingClient;
    /**
     * Read-only view of mutableEvent, exposed so observers cannot post into it.
     */
    public final LiveData<Resource<Unit>> event;
    public final MutableLiveData<Resource<Unit>> mutableEvent;
    public static final Companion companion = new Companion(null);

    public BillingClientLifecycle(Application application) {
        super();
        this.application = application;
        Context localContext = application.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(localContext, "application.applicationContext");
        // Built from the application context rather than from an activity, so the storage is not
        // tied to any single screen.
        this.purchaseStorage = new PurchaseStorage.Storage(localContext);
        this.mutableSkuDetails = new MutableLiveData<>();
        this.skuDetails = mutableSkuDetails;
        this.mutableEvent = new MutableLiveData<>();
        this.event = mutableEvent;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public final void create() {
        Log.d("BillingClientLifecycle", "ON_CREATE");
        {
            Context context = this.application.getApplicationContext();
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            } else {
                // A new client is built on every ON_CREATE and replaces any earlier one.
                // enablePendingPurchases lets pending purchases reach the listener, where
                // processPurchases skips them until they become PURCHASED.
                this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            }
        }
        BillingClient currentClient = this.billingClient;
        if(currentClient== null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
            throw null;
        } else {
            // Only connects when the client is not ready. The connection result arrives later in
            // onBillingSetupFinished, not here.
            if(!currentClient.isReady()) {
                Log.d("BillingClientLifecycle", "BillingClient: Start connection...");
                BillingClient connectingClient = this.billingClient;
                if(connectingClient== null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingClient");
                    throw null;
                } else {
                    connectingClient.startConnection(this);
                }
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        Log.d("BillingClientLifecycle", "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        // Only codes 0, 1, 5 and 7 are handled; any other code returns without logging. Codes 1, 5
        // and 7 only log, as their messages say, and change no stored flags.
        if (responseCode != 0) {
            if (responseCode != 1) {
                if (responseCode != 5) {
                    if (responseCode == 7) {
                        Log.i("BillingClientLifecycle", "onPurchasesUpdated: The user already owns this item");
                    } else {
                        return ;
                    }
                } else {
                    Log.e("BillingClientLifecycle", "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                }
            } else {
                Log.i("BillingClientLifecycle", "onPurchasesUpdated: User canceled the purchase");
            }
        } else {
            if (list == null) {
                Log.d("BillingClientLifecycle", "onPurchasesUpdated: null purchase list");
            } else {
                // Passes an empty SKU type. Its hash is 0, which matches neither constant in
                // processPurchases, so both the in-app and the subscription flags are cleared
                // before this list sets them again.
                processPurchases("", list);
            }
            return ;
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void destroy() {
        Log.d("BillingClientLifecycle", "ON_DESTROY");
        BillingClient currentClient = this.billingClient;
        if(currentClient== null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
            throw null;
        } else {
            // endConnection runs only on a ready client; a client still connecting is left as it
            // is.
            if(currentClient.isReady()) {
                Log.d("BillingClientLifecycle", "BillingClient can only be used once -- closing connection");
                BillingClient closingClient = this.billingClient;
                if(closingClient== null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingClient");
                    throw null;
                } else {
                    closingClient.endConnection();
                }
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        Log.d("BillingClientLifecycle", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Queries run only when setup succeeds. On any other code nothing is queried and no retry
        // is made here.
        if(responseCode == 0) {
            String[] inAppSkus = new String[4];
            inAppSkus[0] = "block_ads";
            inAppSkus[1] = "block_ads_discount_25";
            inAppSkus[2] = "block_ads_discount_50";
            inAppSkus[3] = "block_ads_discount_75";
            // These four product IDs are always queried as in-app products, whatever is held in
            // storage.
            List<String> inAppSkuList = CollectionsKt.listOf(inAppSkus);
            this.querySkuDetails("inapp", inAppSkuList);
            this.queryPurchases("inapp");
            // Subscriptions are queried only when storage already lists subscription SKUs. Each
            // details response posts a whole new map, so when both queries run, the published map
            // is the one from whichever response is handled last.
            if(!this.purchaseStorage.getSubscriptionSkus().isEmpty()) {
                this.querySkuDetails("subs", this.purchaseStorage.getSubscriptionSkus());
                this.queryPurchases("subs");
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        // Codes outside every case listed here fall out of the switch without logging or posting
        // anything.
        switch(responseCode) {
            case -2:
            case 1:
            case 7:
            case 8:
            {
                Log.wtf("BillingClientLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                return ;
            }
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            {
                Log.e("BillingClientLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                return ;
            }
            case 0: {
                Log.i("BillingClientLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage + " " + list);
                {
                    // A null list still publishes an empty map, so observers receive a value
                    // instead of waiting.
                    if(list== null) {
                        Log.w("BillingClientLifecycle", "onSkuDetailsResponse: null SkuDetails list");
                        this.mutableSkuDetails.postValue(MapsKt.emptyMap());
                    } else {
                        MutableLiveData<Map<String, SkuDetails>> skuDetailsData = this.mutableSkuDetails;
                        Map<String, SkuDetails> skuDetailsMap = new HashMap();
                        // Keys by SKU; if the list held two entries with the same SKU, the later
                        // one would replace the earlier one.
                        for (SkuDetails skuDetails : list) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }
                        Log.i("BillingClientLifecycle", "onSkuDetailsResponse: count " + skuDetailsMap.size());
                        // postValue is used because this callback may run off the main thread;
                        // observers see the map on the main thread later.
                        skuDetailsData.postValue(skuDetailsMap);
                        return ;
                    }
                }

            }
        }

    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("BillingClientLifecycle", "onBillingServiceDisconnected");
    }

    /**
     * Returns the raw response code of the launch attempt. The purchase outcome itself arrives
     * later through onPurchasesUpdated.
     */
    public final int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(params, "params");
        String sku = params.getSku();
        Intrinsics.checkNotNullExpressionValue(sku, "params.sku");
        Log.i("BillingClientLifecycle", "launchBillingFlow: sku: " + sku);
        BillingClient currentClient = this.billingClient;
        if (currentClient == null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
            throw null;
        }
        // A client that is not ready is only logged; the launch is still attempted, and its
        // failure shows up in the returned code.
        if (!currentClient.isReady()) {
            Log.e("BillingClientLifecycle", "launchBillingFlow: BillingClient is not ready");
        }
        BillingClient billingClient = this.billingClient;
        if (billingClient == null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
            throw null;
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        Intrinsics.checkNotNullExpressionValue(billingResult, "billingClient.launchBillingFlow(activity, params)");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        Log.d("BillingClientLifecycle", "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    public final void processPurchases( final String skuType, List<? extends  Purchase> purchases) {
        Log.d("BillingClientLifecycle", "processPurchases: " + purchases.size() + " purchase(s)");
        // The hash test picks a branch and the equals check that follows confirms it. For "subs"
        // only the subscribed flag is cleared, for "inapp" only the in-app flag, and for any other
        // string both are cleared. For example, a call with "inapp" leaves an existing
        // subscription flag untouched.
        int hashCode = skuType.hashCode();
        if(hashCode != 3541555) {
            if(hashCode == 100343516) {
                if(skuType.equals("inapp")) {
                    this.purchaseStorage.setInAppPurchased(false);
                } else {
                    this.purchaseStorage.setInAppPurchased(false);
                    this.purchaseStorage.setSubscribed(false);
                }
            } else {
                this.purchaseStorage.setInAppPurchased(false);
                this.purchaseStorage.setSubscribed(false);
            }
        } else if(skuType.equals("subs")) {
            this.purchaseStorage.setSubscribed(false);
        } else {
            this.purchaseStorage.setInAppPurchased(false);
            this.purchaseStorage.setSubscribed(false);
        }
        // Flags were reset above, so after the loop a flag is true only if this list held a
        // matching acknowledged purchase. An empty list simply leaves the reset flags false.
        Iterator<? extends Purchase> localIterator = purchases.iterator();
        Purchase purchase = null;
        while(true) {
            if(!localIterator.hasNext()) {
                return ;
            }
            purchase = localIterator.next();
            int purchaseState = purchase.getPurchaseState();
            // pending purchases are skipped
            if(purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // An unacknowledged purchase sets no flag during this pass. It is only sent for
            // acknowledgment, with the SKU handed to AcknowledgeListener to handle the result.
            if (!purchase.isAcknowledged()) {
                String sku = purchase.getSku();
                String purchaseToken = purchase.getPurchaseToken();
                Log.d("BillingClientLifecycle", "acknowledgePurchase");
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                BillingClient currentClient = this.billingClient;
                if (currentClient == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingClient");
                    throw null;
                }
                AcknowledgeListener listener = new AcknowledgeListener(this, sku);
                currentClient.acknowledgePurchase(acknowledgeParams, listener);
                continue;
            }
            // Read again for each purchase, so a purchase whose SKU is listed as a subscription
            // sets the subscribed flag even when this call was made for "inapp".
            List<String> subscriptionSkus = this.purchaseStorage.getSubscriptionSkus();
            String sku = purchase.getSku();
            if (subscriptionSkus.contains(sku)) {
                this.purchaseStorage.setSubscribed(true);
                continue;
            }
            // Any acknowledged SKU not in the subscription list, including the four fixed in-app
            // IDs, counts as an in-app purchase.
            this.purchaseStorage.setInAppPurchased(true);
        }

    }

    public final void queryPurchases(final String type) {

        BillingClient readyClient = this.billingClient;
        if(readyClient== null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
            throw null;
        }else {
            // As in launchBillingFlow, a client that is not ready is only logged and the query
            // still runs.
            if(!readyClient.isReady()) {
                Log.e("BillingClientLifecycle", "queryPurchases: BillingClient is not ready");
            }
        }
        Log.d("BillingClientLifecycle", "queryPurchases: " + type);
        BillingClient client = this.billingClient;
        if(client== null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
            throw null;
        }else {
            // This call returns synchronously with the result, so processPurchases runs on the
            // caller's thread before this method returns.
            Purchase.PurchasesResult result = client.queryPurchases(type);

            Intrinsics.checkNotNullExpressionValue(result, "billingClient.queryPurchases(type)");
            List<Purchase> purchasesList = result.getPurchasesList();
            // A null list returns without touching storage, so the flags keep their earlier values
            // instead of being reset.
            if(purchasesList!= null) {
                Intrinsics.checkNotNullExpressionValue(purchasesList, "result.purchasesList ?: \u2026         return\n        }");
                this.processPurchases(type, purchasesList);
                return ;
            } else {
                Log.i("BillingClientLifecycle", "queryPurchases: null purchase list");
                return ;
            }
        }

    }

    public final void querySkuDetails(String type, List<String> skus) {
        Log.d("BillingClientLifecycle", "querySkuDetails");
        // The SKUs are copied into a new list before being handed to the params builder, so the
        // params do not share the caller's list.
        List<String> skuList = new ArrayList(skus);
        BillingClient billingClient = this.billingClient;
        if(billingClient== null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
            throw null;
        } else {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(type).build();
            // Passes this object as the callback, so the result is handled by onSkuDetailsResponse
            // and replaces the published map.
            billingClient.querySkuDetailsAsync(params, this);
            return;
        }
    }

    /**
     * Holds no members; its constructor takes a marker argument and does nothing.
     */
    public static final class Companion {

        public Companion(DefaultConstructorMarker localEmpty) {
        }
    }

}
