package com.cytatro.utils.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;

import app.core.util.PurchaseStorage;
import app.core.util.Resource;
import app.core.util.billing.AcknowledgeListener;
import c.d.a.a.a0;
import c.d.a.a.c_2;
import c.d.a.a.d;
import c.d.a.a.d0;
import c.d.a.a.e;
import c.d.a.a.e0;
import c.d.a.a.h;
import c.d.a.a.j_2;
import c.d.a.a.k_2;
import c.d.a.a.q;
import c.d.a.a.t;
import c.d.a.a.u;
import c.d.a.a.v;
import c.d.a.a.w;
import c.d.a.a.z;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import k.n.i_2;
import k.n.p_2;
import k.n.r;

import m.i.b.g;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClientLifecycle implements i_2, h, e, c.d.a.a.i_2 {

    public final PurchaseStorage.Storage purchaseStorage;
    public final p_2<Map<String, SkuDetails>> mutableSkuDetails;
    public final Application application;
    public static volatile BillingClientLifecycle instance;
    public final LiveData<Map<String, SkuDetails>> skuDetails;
    public c_2 billingClient;
    public final LiveData<Resource<m.e>> event;
    public final p_2<Resource<m.e>> mutableEvent;
    public static final Companion companion = new Companion(null);

    public BillingClientLifecycle(Application application) {
        super();
        this.application = application;
        Context localContext = application.getApplicationContext();
        g.d(localContext, "application.applicationContext");
        this.purchaseStorage = new PurchaseStorage.Storage(localContext);
        this.mutableSkuDetails = new p_2();
        this.skuDetails = mutableSkuDetails;
        this.mutableEvent = new p_2();
        this.event = mutableEvent;
    }

    @r(k.n.f.a.ON_CREATE)
    public final void create() {
        Log.d("BillingClientLifecycle", "ON_CREATE");
        {
            Context localContext = this.application.getApplicationContext();
            if (localContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            } else {
                this.billingClient = new d(null, localContext, this);
            }
        }
        c_2 currentClient = this.billingClient;
        if(currentClient== null) {
            g.k("billingClient");
            throw null;
        } else {
            if(!currentClient.a()) {
                Log.d("BillingClientLifecycle", "BillingClient: Start connection...");
                c_2 connectingClient = this.billingClient;
                if(connectingClient== null) {
                    g.k("billingClient");
                    throw null;
                } else {
                    d client = (d) connectingClient;
                    if (client.a()) {
                        c.f.a.b.g.g.a.a("BillingClient", "Service connection is valid. No need to re-initialize.");
                        h(c.d.a.a.r.k);
                    } else {
                        int state = client.a_4;
                        if (state == 1) {
                            c.f.a.b.g.g.a.b("BillingClient",
                                    "Client is already in the process of connecting to billing service.");
                            h(c.d.a.a.r.d);
                        } else if (state == 3) {
                            c.f.a.b.g.g.a.b("BillingClient",
                                    "Client was already closed and can't be reused. Please create another instance.");
                            h(c.d.a.a.r.l);
                        } else {
                            client.a_4 = 1;
                            v broadcastManager = client.d;
                            u receiver = broadcastManager.b;
                            Context receiverContext = broadcastManager.a_4;
                            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                            if (!receiver.b) {
                                receiverContext.registerReceiver(receiver.c_4.b, filter);
                                receiver.b = true;
                            }
                            c.f.a.b.g.g.a.a("BillingClient", "Starting in-app billing setup.");
                            client.h = new q(client, this);
                            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                            intent.setPackage("com.android.vending");
                            List<ResolveInfo> services = client.f.getPackageManager().queryIntentServices(intent, 0);
                            if (services != null && !services.isEmpty()) {
                                ServiceInfo serviceInfo = services.get(0).serviceInfo;
                                if (serviceInfo != null) {
                                    String packageName = serviceInfo.packageName;
                                    String serviceName = serviceInfo.name;
                                    if ("com.android.vending".equals(packageName) && serviceName != null) {
                                        ComponentName component = new ComponentName(packageName, serviceName);
                                        Intent bindIntent = new Intent(intent);
                                        bindIntent.setComponent(component);
                                        bindIntent.putExtra("playBillingLibraryVersion", client.b);
                                        if (client.f.bindService(bindIntent, client.h, 1)) {
                                            c.f.a.b.g.g.a.a("BillingClient", "Service was bonded successfully.");
                                            return;
                                        }
                                        c.f.a.b.g.g.a.b("BillingClient", "Connection to Billing service is blocked.");
                                    } else {
                                        c.f.a.b.g.g.a.b("BillingClient", "The device doesn't have valid Play Store.");
                                    }
                                }
                            }
                            client.a_4 = 0;
                            c.f.a.b.g.g.a.a("BillingClient", "Billing service unavailable on device.");
                            h(c.d.a.a.r.c);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void d(c.d.a.a.g billingResult, List<Purchase> list) {
        g.e(billingResult, "billingResult");
        int responseCode = billingResult.a;
        String debugMessage = billingResult.b;
        g.d(debugMessage, "billingResult.debugMessage");
        Log.d("BillingClientLifecycle", "onPurchasesUpdated: " + responseCode + " " + debugMessage);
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
                processPurchases("", list);
            }
            return ;
        }

    }

    @r(k.n.f.a.ON_DESTROY)
    public final void destroy() {
        Log.d("BillingClientLifecycle", "ON_DESTROY");
        c_2 currentClient = this.billingClient;
        if(currentClient== null) {
            g.k("billingClient");
            throw null;
        } else {
            if(currentClient.a()) {
                Log.d("BillingClientLifecycle", "BillingClient can only be used once -- closing connection");
                c_2 closingClient = this.billingClient;
                if(closingClient== null) {
                    g.k("billingClient");
                    throw null;
                } else {
                    d client = (d) closingClient;
                    try {
                        client.d.a();
                        q connection = client.h;
                        if (connection != null) {
                            synchronized (connection.e) {
                                connection.g = null;
                                connection.f = true;
                            }
                        }
                        if (client.h != null && client.g != null) {
                            c.f.a.b.g.g.a.a("BillingClient", "Unbinding from service.");
                            client.f.unbindService(client.h);
                            client.h = null;
                        }
                        client.g = null;
                        ExecutorService executor = client.r_2;
                        if (executor != null) {
                            executor.shutdownNow();
                            client.r_2 = null;
                        }
                    } catch (Exception exception) {
                        c.f.a.b.g.g.a.b("BillingClient",
                                "There was an exception while ending connection: " + exception);
                    } finally {
                        // the client can't be reused after closing
                        client.a_4 = 3;
                    }
                }
            }
        }
    }

    @Override
    public void h(c.d.a.a.g billingResult) {
        g.e(billingResult, "billingResult");
        int responseCode = billingResult.a;
        String debugMessage = billingResult.b;
        g.d(debugMessage, "billingResult.debugMessage");
        Log.d("BillingClientLifecycle", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if(responseCode == 0) {
            String[] inAppSkus = new String[4];
            inAppSkus[0] = "block_ads";
            inAppSkus[1] = "block_ads_discount_25";
            inAppSkus[2] = "block_ads_discount_50";
            inAppSkus[3] = "block_ads_discount_75";
            List<String> inAppSkuList = m.f.c_2.b(inAppSkus);
            this.querySkuDetails("inapp", inAppSkuList);
            this.queryPurchases("inapp");
            if(!this.purchaseStorage.getSubscriptionSkus().isEmpty()) {
                this.querySkuDetails("subs", this.purchaseStorage.getSubscriptionSkus());
                this.queryPurchases("subs");
            }
        }
    }

    @Override
    public void i(c.d.a.a.g billingResult, List<SkuDetails> list) {
        g.e(billingResult, "billingResult");
        int responseCode = billingResult.a;
        String debugMessage = billingResult.b;
        g.d(debugMessage, "billingResult.debugMessage");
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
                    if(list== null) {
                        Log.w("BillingClientLifecycle", "onSkuDetailsResponse: null SkuDetails list");
                        this.mutableSkuDetails.j(m.f.f.e_3);
                    } else {
                        p_2<Map<String, SkuDetails>> skuDetailsData = this.mutableSkuDetails;
                        Map<String, SkuDetails> skuDetailsMap = new HashMap();
                        for (SkuDetails skuDetails : list) {
                            skuDetailsMap.put(skuDetails.a(), skuDetails);
                        }
                        Log.i("BillingClientLifecycle", "onSkuDetailsResponse: count " + skuDetailsMap.size());
                        skuDetailsData.j(skuDetailsMap);
                        return ;
                    }
                }

            }
        }

    }

    @Override
    public void k() {
        Log.d("BillingClientLifecycle", "onBillingServiceDisconnected");
    }

    public final int launchBillingFlow(Activity activity, c.d.a.a.f params) {
        g.e(activity, "activity");
        g.e(params, "params");
        SkuDetails skuDetails = params.g.get(0);
        String sku = skuDetails .a();
        g.d(sku, "params.sku");
        Log.i("BillingClientLifecycle", "launchBillingFlow: sku: " + sku);
        c_2 currentClient = this.billingClient;
        if (currentClient == null) {
            g.k("billingClient");
            throw null;
        }
        if (!currentClient.a()) {
            Log.e("BillingClientLifecycle", "launchBillingFlow: BillingClient is not ready");
        }
        c_2 billingClient = this.billingClient;
        if (billingClient == null) {
            g.k("billingClient");
            throw null;
        }
        d client = (d) billingClient;
        c.d.a.a.g billingResult;
        flow: {
            if (!client.a()) {
                billingResult = c.d.a.a.r.l;
                client.d.b.a_4.d(billingResult, null);
                break flow;
            }
            ArrayList<SkuDetails> skuList = new ArrayList<>();
            skuList.addAll(params.g);
            SkuDetails details = skuList.get(0);
            String skuType = details.b();
            if (skuType.equals("subs") && !client.i) {
                c.f.a.b.g.g.a.b("BillingClient", "Current client doesn't support subscriptions.");
                billingResult = c.d.a.a.r.n;
                client.d.b.a_4.d(billingResult, null);
                break flow;
            }
            String oldSku = params.c;
            if (oldSku != null && !client.j) {
                c.f.a.b.g.g.a.b("BillingClient", "Current client doesn't support subscriptions update.");
                billingResult = c.d.a.a.r.o;
                client.d.b.a_4.d(billingResult, null);
                break flow;
            }
            boolean hasExtraParams = params.h || params.b != null || params.e != null || params.f != 0 || params.a;
            if (hasExtraParams && !client.l) {
                c.f.a.b.g.g.a.b("BillingClient", "Current client doesn't support extra params for buy intent.");
                billingResult = c.d.a.a.r.g;
                client.d.b.a_4.d(billingResult, null);
                break flow;
            }
            if (skuList.size() > 1 && !client.o) {
                c.f.a.b.g.g.a.b("BillingClient", "Current client doesn't support multi-item purchases.");
                billingResult = c.d.a.a.r.p;
                client.d.b.a_4.d(billingResult, null);
                break flow;
            }
            String skuNames = "";
            for (int index = 0; index < skuList.size(); index++) {
                skuNames = skuNames + skuList.get(index);
                if (index < skuList.size() - 1) {
                    skuNames = skuNames + ", ";
                }
            }
            c.f.a.b.g.g.a.a("BillingClient", "Constructing buy intent for " + skuNames + ", item type: " + skuType);
            Future future;
            if (client.l) {
                boolean apiNineSupported = client.m;
                boolean pendingPurchasesEnabled = client.q;
                String libraryVersion = client.b;
                Bundle extras = new Bundle();
                extras.putString("playBillingLibraryVersion", libraryVersion);
                int prorationMode = params.f;
                if (prorationMode != 0) {
                    extras.putInt("prorationMode", prorationMode);
                }
                if (!TextUtils.isEmpty(params.b)) {
                    extras.putString("accountId", params.b);
                }
                if (!TextUtils.isEmpty(params.e)) {
                    extras.putString("obfuscatedProfileId", params.e);
                }
                if (params.h) {
                    extras.putBoolean("vr", true);
                }
                if (!TextUtils.isEmpty(params.c)) {
                    extras.putStringArrayList("skusToReplace",
                            new ArrayList<>(Arrays.asList(new String[]{params.c})));
                }
                if (!TextUtils.isEmpty(params.d)) {
                    extras.putString("oldSkuPurchaseToken", params.d);
                }
                if (!TextUtils.isEmpty(null)) {
                    extras.putString("oldSkuPurchaseId", null);
                }
                if (!TextUtils.isEmpty(null)) {
                    extras.putString("paymentsSessionData", null);
                }
                if (apiNineSupported && pendingPurchasesEnabled) {
                    extras.putBoolean("enablePendingPurchases", true);
                }
                ArrayList<String> detailsTokens = new ArrayList<>();
                ArrayList<String> offerIdTokens = new ArrayList<>();
                ArrayList<String> offerIds = new ArrayList<>();
                ArrayList<Integer> offerTypes = new ArrayList<>();
                int size = skuList.size();
                boolean hasOfferIdTokens = false;
                boolean hasOfferIds = false;
                boolean hasOfferTypes = false;
                for (int index = 0; index < size; index++) {
                    SkuDetails item = skuList.get(index);
                    if (!item.b.optString("skuDetailsToken").isEmpty()) {
                        detailsTokens.add(item.b.optString("skuDetailsToken"));
                    }
                    String itemJson = item.a;
                    String offerIdToken = "";
                    try {
                        offerIdToken = new JSONObject(itemJson).optString("offer_id_token");
                    } catch (JSONException exception) {
                        // the offer token stays empty
                    }
                    String offerId = item.b.optString("offer_id");
                    int offerType = item.b.optInt("offer_type");
                    offerIdTokens.add(offerIdToken);
                    hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                    offerIds.add(offerId);
                    hasOfferIds |= !TextUtils.isEmpty(offerId);
                    offerTypes.add(Integer.valueOf(offerType));
                    hasOfferTypes |= offerType != 0;
                }
                if (!detailsTokens.isEmpty()) {
                    extras.putStringArrayList("skuDetailsTokens", detailsTokens);
                }
                if (hasOfferIdTokens) {
                    if (!client.o) {
                        billingResult = c.d.a.a.r.h;
                        client.d.b.a_4.d(billingResult, null);
                        break flow;
                    }
                    extras.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                }
                if (hasOfferIds) {
                    extras.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                }
                if (hasOfferTypes) {
                    extras.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                }
                boolean hasSkuPackage;
                if (!TextUtils.isEmpty(details.c())) {
                    extras.putString("skuPackageName", details.c());
                    hasSkuPackage = true;
                } else {
                    hasSkuPackage = false;
                }
                if (!TextUtils.isEmpty(null)) {
                    extras.putString("accountName", null);
                }
                if (skuList.size() > 1) {
                    ArrayList<String> additionalSkus = new ArrayList<>(skuList.size() - 1);
                    for (int index = 1; index < skuList.size(); index++) {
                        additionalSkus.add(skuList.get(index).a());
                    }
                    extras.putStringArrayList("additionalSkus", additionalSkus);
                }
                if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                    String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                    extras.putString("proxyPackage", proxyPackage);
                    try {
                        extras.putString("proxyPackageVersion",
                                client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                    } catch (PackageManager.NameNotFoundException exception) {
                        extras.putString("proxyPackageVersion", "package not found");
                    }
                }
                int apiVersion = client.p && hasSkuPackage ? 15 : client.m ? 9 : params.h ? 7 : 6;
                future = client.d(new d0(client, apiVersion, details, skuType, params, extras), 5000L, null);
            } else {
                future = oldSku != null ? client.d(new e0(client, params, details), 5000L, null)
                        : client.d(new j_2(client, details, skuType), 5000L, null);
            }
            try {
                Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                int buyResponseCode = c.f.a.b.g.g.a.d(response, "BillingClient");
                String buyDebugMessage = c.f.a.b.g.g.a.e(response, "BillingClient");
                if (buyResponseCode != 0) {
                    c.f.a.b.g.g.a.b("BillingClient", "Unable to buy item, Error response code: " + buyResponseCode);
                    billingResult = new c.d.a.a.g();
                    billingResult.a = buyResponseCode;
                    billingResult.b = buyDebugMessage;
                    client.d.b.a_4.d(billingResult, null);
                    break flow;
                }
                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                activity.startActivity(intent);
            } catch (TimeoutException | CancellationException exception) {
                c.f.a.b.g.g.a.b("BillingClient",
                        "Time out while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
                billingResult = c.d.a.a.r.m;
                client.d.b.a_4.d(billingResult, null);
                break flow;
            } catch (Exception exception) {
                c.f.a.b.g.g.a.b("BillingClient",
                        "Exception while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
                billingResult = c.d.a.a.r.l;
                client.d.b.a_4.d(billingResult, null);
                break flow;
            }
            billingResult = c.d.a.a.r.k;
        }
        g.d(billingResult, "billingClient.launchBillingFlow(activity, params)");
        int responseCode = billingResult.a;
        String debugMessage = billingResult.b;
        g.d(debugMessage, "billingResult.debugMessage");
        Log.d("BillingClientLifecycle", "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    public final void processPurchases( final String skuType, List<? extends  Purchase> purchases) {
        Log.d("BillingClientLifecycle", "processPurchases: " + purchases.size() + " purchase(s)");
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
        Iterator<? extends Purchase> localIterator = purchases.iterator();
        Purchase purchase = null;
        while(true) {
            if(!localIterator.hasNext()) {
                return ;
            }
            purchase = localIterator.next();
            int purchaseState = purchase.c.optInt("purchaseState", 1);
            // pending purchases are skipped
            if((purchaseState != 4 ? 1 : 2) != 1) {
                continue;
            }
            if (!purchase.c.optBoolean("acknowledged", true)) {
                String sku = purchase.c.optString("productId");
                JSONObject purchaseJson = purchase.c;
                String purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
                Log.d("BillingClientLifecycle", "acknowledgePurchase");
                c.d.a.a.a acknowledgeParams = new c.d.a.a.a();
                acknowledgeParams.a = purchaseToken;
                c_2 currentClient = this.billingClient;
                if (currentClient == null) {
                    g.k("billingClient");
                    throw null;
                }
                AcknowledgeListener listener = new AcknowledgeListener(this, sku);
                d client = (d) currentClient;
                if (!client.a()) {
                    listener.a(c.d.a.a.r.l);
                    continue;
                }
                if (TextUtils.isEmpty(acknowledgeParams.a)) {
                    c.f.a.b.g.g.a.b("BillingClient", "Please provide a valid purchase token.");
                    listener.a(c.d.a.a.r.i);
                    continue;
                }
                if (!client.m) {
                    listener.a(c.d.a.a.r.b);
                    continue;
                }
                if (client.d(new z(client, acknowledgeParams, listener), 30000L, new a0(listener)) == null) {
                    listener.a(client.b());
                }
                continue;
            }
            List<String> subscriptionSkus = this.purchaseStorage.getSubscriptionSkus();
            String sku = purchase.c.optString("productId");
            if (subscriptionSkus.contains(sku)) {
                this.purchaseStorage.setSubscribed(true);
                continue;
            }
            this.purchaseStorage.setInAppPurchased(true);
        }

    }

    public final void queryPurchases(final String type) {

        c_2 readyClient = this.billingClient;
        if(readyClient== null) {
            g.k("billingClient");
            throw null;
        }else {
            if(!readyClient.a()) {
                Log.e("BillingClientLifecycle", "queryPurchases: BillingClient is not ready");
            }
        }
        Log.d("BillingClientLifecycle", "queryPurchases: " + type);
        c_2 client = this.billingClient;
        if(client== null) {
            g.k("billingClient");
            throw null;
        }else {
            d clientImpl = (d)client;
            Purchase.a result;

            if (!clientImpl.a()) {
                result = new Purchase.a(c.d.a.a.r.l, null);
            } else if (TextUtils.isEmpty(type)) {
                c.f.a.b.g.g.a.b("BillingClient", "Please provide a valid SKU type.");
                result = new Purchase.a(c.d.a.a.r.f, null);
            } else {
                Future futureResult = clientImpl.d(new k_2(clientImpl, type), 5000L, null);
                try {
                    result = (Purchase.a) futureResult.get(5000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException timeoutException) {
                    result = new Purchase.a(c.d.a.a.r.m, null);
                } catch (CancellationException cancellationException) {
                    result = new Purchase.a(c.d.a.a.r.m, null);
                } catch (Exception exception) {
                    result = new Purchase.a(c.d.a.a.r.j, null);
                }
            }

            g.d(result, "billingClient.queryPurchases(type)");
            List<Purchase> purchasesList = result.a;
            if(purchasesList!= null) {
                g.d(purchasesList, "result.purchasesList ?: \u2026         return\n        }");
                this.processPurchases(type, purchasesList);
                return ;
            } else {
                Log.i("BillingClientLifecycle", "queryPurchases: null purchase list");
                return ;
            }
        }

    }

    public final void querySkuDetails(String type, List<String> list) {
        Log.d("BillingClientLifecycle", "querySkuDetails");
        List<String> localArrayList = new ArrayList(list);
        c_2 billingClient = this.billingClient;
        if(billingClient== null) {
            g.k("billingClient");
            throw null;
        } else {
            d clientImpl = (d) billingClient;
            if (!clientImpl.a()) {
                i(c.d.a.a.r.l, null);
            } else if (TextUtils.isEmpty(type)) {
                c.f.a.b.g.g.a.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
                this.i(c.d.a.a.r.f, null);
            } else {
                ArrayList skuDetailsResponseList = new ArrayList();
                for (String skuItem : localArrayList) {
                    if (!TextUtils.isEmpty(skuItem)) {
                        skuDetailsResponseList.add(new t(skuItem));
                    } else
                        throw new IllegalArgumentException("SKU must be set.");
                }

                if (clientImpl.d(new c.d.a.a.m_2(clientImpl, type, skuDetailsResponseList, this), 30000L, new w(this)) == null) {
                    this.i(clientImpl.b(), null);
                }
            }
            return;
        }
    }

    public static final class Companion {

        public Companion(m.i.b.e localEmpty) {
        }
    }

}
