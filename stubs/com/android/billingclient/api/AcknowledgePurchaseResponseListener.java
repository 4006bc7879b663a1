// Stands in for the Play Billing Library (com.android.billingclient:billing 3.x), which no registry
// here serves; hears whether a purchase was acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
