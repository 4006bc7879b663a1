// Stands in for the Play Billing Library (com.android.billingclient:billing 3.x), which no registry
// here serves; hears the end of setup and a lost connection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
