// Stands in for the MoPub SDK's consent manager. GDPR never applies here and no consent dialog can
// be loaded (it comes from MoPub's servers); grant and revoke set the status and tell subscribers.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfoManager {
    private ConsentStatus status = ConsentStatus.UNKNOWN;
    private final List<ConsentStatusChangeListener> listeners = new ArrayList<>();

    public Boolean gdprApplies() {
        return false;
    }

    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        if (listener != null) {
            listener.onConsentDialogLoadFailed(MoPubErrorCode.NO_CONNECTION);
        }
    }

    public boolean showConsentDialog() {
        return false;
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return status;
    }

    public boolean canCollectPersonalInformation() {
        return status == ConsentStatus.EXPLICIT_YES;
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void grantConsent() {
        setStatus(ConsentStatus.EXPLICIT_YES);
    }

    public void revokeConsent() {
        setStatus(ConsentStatus.EXPLICIT_NO);
    }

    private void setStatus(ConsentStatus newStatus) {
        ConsentStatus old = status;
        status = newStatus;
        if (old != newStatus) {
            for (ConsentStatusChangeListener listener : new ArrayList<>(listeners)) {
                listener.onConsentStateChange(old, newStatus, canCollectPersonalInformation());
            }
        }
    }
}
