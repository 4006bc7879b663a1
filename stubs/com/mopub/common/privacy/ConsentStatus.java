// Stands in for the MoPub SDK: the user's consent status.
package com.mopub.common.privacy;

public enum ConsentStatus {
    EXPLICIT_YES, EXPLICIT_NO, UNKNOWN, POTENTIAL_WHITELIST, DNT
}
