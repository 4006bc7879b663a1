// Stands in for Google Play Licensing (LVL). No licence server can be reached here, so the
// stand-in server always refuses: the callback hears dontAllow(NOT_LICENSED), on the main thread,
// after checkAccess returns.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
            return;
        }
        handler.post(() -> {
            policy.processServerResponse(Policy.NOT_LICENSED);
            callback.dontAllow(Policy.NOT_LICENSED);
        });
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
