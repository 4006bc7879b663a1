package app.main.ui

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.app.util.Resource

/** Hands the bid's keywords to the interstitial; a failed bid loads it without keywords. */
class InterstitialBidCallback(private val viewModel: ActivatedViewModel) : DTBAdCallback {
    override fun onSuccess(response: DTBAdResponse) {
        viewModel.interstitialKeywords.value = Resource(response.moPubKeywords)
    }

    override fun onFailure(error: AdError) {
        viewModel.interstitialKeywords.value = Resource("")
    }
}
