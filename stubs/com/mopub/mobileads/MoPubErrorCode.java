// Stands in for the MoPub SDK: why an ad did not load.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, NETWORK_NO_FILL, NO_CONNECTION, UNSPECIFIED
}
