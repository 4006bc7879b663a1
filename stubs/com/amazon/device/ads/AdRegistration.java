// Stands in for Amazon Publisher Services (APS, not run here: it would call Amazon's ad servers):
// the settings are kept and nothing else happens.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    public enum ConsentStatus { EXPLICIT_YES, EXPLICIT_NO, UNKNOWN }

    public enum CMPFlavor { MOPUB_CMP, GOOGLE_CMP, CMP_NOT_DEFINED }

    private static AdRegistration instance;
    private static MRAIDPolicy mraidPolicy = MRAIDPolicy.AUTO_DETECT;
    private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private static CMPFlavor cmpFlavor = CMPFlavor.CMP_NOT_DEFINED;
    private static boolean testing;

    private AdRegistration() {
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration();
        }
        return instance;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public static void setCMPFlavor(CMPFlavor flavor) {
        cmpFlavor = flavor;
    }
}
