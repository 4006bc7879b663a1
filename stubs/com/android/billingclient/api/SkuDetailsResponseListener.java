// Stands in for the Play Billing Library (com.android.billingclient:billing 3.x), which no registry
// here serves; hears the details of the products asked for.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
