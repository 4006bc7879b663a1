// Stands in for the MoPub SDK: the controller an ad view loads through (nothing to control here).
package com.mopub.mobileads;

public class AdViewController {
}
