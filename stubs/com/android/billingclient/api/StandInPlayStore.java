// Stands in for the Play Billing Library (com.android.billingclient:billing 3.x), which no registry
// here serves; the Play Store's side, which only a test installs. It
// describes the products it was given and keeps the purchases made; a paying store completes a
// purchase flow, any other cancels it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class StandInPlayStore {
    private static StandInPlayStore installed;

    final boolean paying;
    final List<SkuDetails> products = new ArrayList<>();
    final List<JSONObject> purchases = new ArrayList<>();

    public StandInPlayStore(boolean paying) {
        this.paying = paying;
    }

    /** Adds a product, as the store's JSON: productId, type, price_amount_micros, ... */
    public StandInPlayStore addProduct(String skuDetailsJson) throws JSONException {
        products.add(new SkuDetails(skuDetailsJson));
        return this;
    }

    public static synchronized void install(StandInPlayStore store) {
        installed = store;
    }

    static synchronized StandInPlayStore installed() {
        return installed;
    }

    synchronized JSONObject buy(SkuDetails product) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("productId", product.getSku())
                .put("type", product.getType())
                .put("purchaseToken", "token-" + product.getSku() + "-" + purchases.size())
                .put("purchaseState", 0)
                .put("acknowledged", false);
        purchases.add(purchase);
        return purchase;
    }

    synchronized List<Purchase> purchasesOf(String type) throws JSONException {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            if (type.equals(purchase.optString("type"))) {
                list.add(new Purchase(purchase.toString()));
            }
        }
        return list;
    }

    synchronized boolean acknowledge(String token) throws JSONException {
        for (JSONObject purchase : purchases) {
            if (token.equals(purchase.optString("purchaseToken"))) {
                purchase.put("acknowledged", true);
                return true;
            }
        }
        return false;
    }
}
