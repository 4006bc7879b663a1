// Stands in for Amazon Publisher Services (APS): which rich-media policy the ads follow.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    AUTO_DETECT, MOPUB, DFP, CUSTOM, NONE
}
