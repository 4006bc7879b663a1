// Stands in for the Play Billing Library (com.android.billingclient:billing 3.x), which no registry
// here serves; the client's work, done against the StandInPlayStore that a test
// installed, or answering BILLING_UNAVAILABLE when there is none. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the client against whatever StandInPlayStore was installed when startConnection ran; that
 * store then stays until endConnection, after which the client never reconnects and answers
 * SERVICE_DISCONNECTED. A purchase the store makes carries purchaseState 0, which Purchase reads
 * as PURCHASED, so no pending purchase arises here.
 */
final class StandInBillingClient extends BillingClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private StandInPlayStore store;
    private boolean closed;

    StandInBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    @Override
    public boolean isReady() {
        return store != null && !closed;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        if (isReady()) {
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            return;
        }
        if (closed) {
            listener.onBillingSetupFinished(disconnected());
            return;
        }
        StandInPlayStore found = StandInPlayStore.installed();
        main.post(() -> {
            if (found == null) {
                listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            } else {
                store = found;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    @Override
    public void endConnection() {
        closed = true;
        store = null;
        main.removeCallbacksAndMessages(null);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            BillingResult result = disconnected();
            purchasesListener.onPurchasesUpdated(result, null);
            return result;
        }
        StandInPlayStore current = store;
        main.post(() -> {
            if (!current.paying) {
                purchasesListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                return;
            }
            try {
                Purchase purchase = new Purchase(current.buy(params.getSkuDetails()).toString());
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                        Collections.singletonList(purchase));
            } catch (Exception e) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.ERROR, e.toString()), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!isReady()) {
            listener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        StandInPlayStore current = store;
        main.post(() -> {
            boolean found;
            try {
                found = current.acknowledge(params.getPurchaseToken());
            } catch (Exception e) {
                found = false;
            }
            listener.onAcknowledgePurchaseResponse(found ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found."));
        });
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(null);
        }
        try {
            return new Purchase.PurchasesResult(store.purchasesOf(skuType));
        } catch (Exception e) {
            return new Purchase.PurchasesResult(null);
        }
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        // Matches against the store's products at call time, so params whose type was never set
        // (null) match nothing and get an empty list.
        for (SkuDetails product : store.products) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                found.add(product);
            }
        }
        main.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }
}
