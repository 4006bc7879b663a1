// Stands in for Google Play Licensing (LVL): allows access only after a LICENSED answer.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int lastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
