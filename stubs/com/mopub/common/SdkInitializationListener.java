// Stands in for the MoPub SDK: hears that initialisation finished.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
