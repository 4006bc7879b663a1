/*
 * Keeps the ad SDK consent setting in step with the MoPub consent status. applyConsentStatus maps
 * each MoPub status to yes, no or unknown. Once the MoPub consent dialog has loaded,
 * ConsentDialogCallback subscribes a change listener and only then shows the dialog, so the user's
 * choice is caught. On each change, that listener reapplies the mapping and grants or revokes
 * MoPub consent. If the dialog fails to load, the status is set to unknown.
 */
package app.date

import com.amazon.device.ads.AdRegistration
import com.mopub.common.MoPub
import com.mopub.common.privacy.ConsentDialogListener
import com.mopub.common.privacy.ConsentStatus
import com.mopub.common.privacy.ConsentStatusChangeListener
import com.mopub.mobileads.MoPubErrorCode

object ConsentUtils {
    fun applyConsentStatus(consentStatus: ConsentStatus) {
        // EXPLICIT_YES and POTENTIAL_WHITELIST map to yes, EXPLICIT_NO and DNT map to no, and any
        // other status maps to unknown.
        if (consentStatus == ConsentStatus.EXPLICIT_YES || consentStatus == ConsentStatus.POTENTIAL_WHITELIST) {
            AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES)
        } else if (consentStatus == ConsentStatus.EXPLICIT_NO || consentStatus == ConsentStatus.DNT) {
            AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO)
        } else {
            AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.UNKNOWN)
        }
    }

    class ConsentDialogCallback : ConsentDialogListener {
        override fun onConsentDialogLoaded() {
            // Subscribing before showing the dialog ensures the status change made in the dialog
            // reaches the listener.
            MoPub.getPersonalInformationManager()?.subscribeConsentStatusChangeListener(ConsentChangeListener())
            MoPub.getPersonalInformationManager()?.showConsentDialog()
        }

        override fun onConsentDialogLoadFailed(errorCode: MoPubErrorCode) {
            AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.UNKNOWN)
        }
    }

    private class ConsentChangeListener : ConsentStatusChangeListener {
        override fun onConsentStateChange(oldConsentStatus: ConsentStatus, newConsentStatus: ConsentStatus, canCollectPersonalInformation: Boolean) {
            MoPub.getPersonalInformationManager()?.let {
                applyConsentStatus(newConsentStatus)

                // Decides with the manager's current canCollectPersonalInformation() rather than
                // the callback's parameter.
                if (it.canCollectPersonalInformation())
                    it.grantConsent()
                else
                    it.revokeConsent()
            }
        }
    }
}
