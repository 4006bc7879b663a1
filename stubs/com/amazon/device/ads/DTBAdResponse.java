// Stands in for Amazon Publisher Services (APS): a bid, whose keywords go to MoPub.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String moPubKeywords;

    public DTBAdResponse(String moPubKeywords) {
        this.moPubKeywords = moPubKeywords;
    }

    public String getMoPubKeywords() {
        return moPubKeywords;
    }
}
