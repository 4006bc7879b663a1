// Stands in for the Play Store's in-app billing service (IInAppBillingService, API 3), which is
// absent here: only a test binds this Binder in its place. It answers the three calls of API 3
// that the app makes (isBillingSupported, getBuyIntent, getPurchases) from the purchases it holds. A purchase flow ends on the store's own screen: purchaseScreenResult()
// is what that screen hands back, paid (and then owned) only if this store was made paying.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInInAppBillingService extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private final Context context;
    private final boolean paying;
    private final Map<String, String> owned = new LinkedHashMap<>();
    private String pendingSku;

    public StandInInAppBillingService(Context context, boolean paying) {
        this.context = context.getApplicationContext();
        this.paying = paying;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1 && code != 3 && code != 4) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        int apiVersion = data.readInt();
        String packageName = data.readString();
        String third = data.readString();
        reply.writeNoException();
        switch (code) {
            case 1: // isBillingSupported(api, package, type)
                reply.writeInt(apiVersion >= 3 && "inapp".equals(third) ? 0 : 3);
                return true;
            case 3: { // getBuyIntent(api, package, sku, type, payload)
                Bundle answer = new Bundle();
                synchronized (this) {
                    if (owned.containsKey(third)) {
                        answer.putInt("RESPONSE_CODE", 7);
                    } else {
                        pendingSku = third;
                        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                                .setPackage("com.android.vending").putExtra("sku", third);
                        answer.putInt("RESPONSE_CODE", 0);
                        answer.putParcelable("BUY_INTENT",
                                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
                    }
                }
                writeBundle(reply, answer);
                return true;
            }
            default: { // 4: getPurchases(api, package, type, continuationToken)
                Bundle answer = new Bundle();
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> purchases = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (this) {
                    for (Map.Entry<String, String> entry : owned.entrySet()) {
                        skus.add(entry.getKey());
                        purchases.add(entry.getValue());
                        signatures.add("");
                    }
                }
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                writeBundle(reply, answer);
                return true;
            }
        }
    }

    /** What the store's purchase screen hands back for the last buy intent. */
    public synchronized Instrumentation.ActivityResult purchaseScreenResult() throws JSONException {
        String sku = pendingSku;
        pendingSku = null;
        if (!paying || sku == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", 1));
        }
        String purchase = new JSONObject()
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", "token-" + sku)
                .toString();
        owned.put(sku, purchase);
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", "");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private static void writeBundle(Parcel reply, Bundle bundle) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}
