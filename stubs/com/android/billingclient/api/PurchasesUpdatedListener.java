// Stands in for the Play Billing Library (com.android.billingclient:billing 3.x), which no registry
// here serves; hears the outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
