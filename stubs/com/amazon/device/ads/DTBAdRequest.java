// Stands in for Amazon Publisher Services (APS, not run here: it would call Amazon's ad servers).
// Every bid fails with NO_FILL, reported on the main thread; stop drops a pending answer.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DTBAdSize[] sizes = new DTBAdSize[0];
    private int autoRefreshSeconds;

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void setAutoRefresh(int seconds) {
        autoRefreshSeconds = seconds;
    }

    public void loadAd(final DTBAdCallback callback) {
        handler.post(() -> callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No ad server here")));
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
