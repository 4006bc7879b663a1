/*
 * Shows a subscription purchase screen backed by the application-wide billing object. Once that
 * object's SKU details include the id stored under the "SubscriptionSku" preference, the screen
 * reveals the buy button with the free-trial days and a localized price. A buy click goes through
 * the view model's event and back to handleBuyClick, which starts the billing flow. A purchase
 * event from the billing object then opens a non-cancelable dialog whose OK button finishes the
 * activity.
 */
package com.cytatro.ux.settings

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import androidx.activity.viewModels
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.app.ui.base.BaseActivity
import com.app.util.EventObserver
import com.app.util.Resource
import com.cytatro.databinding.ActivitySubscriptionBinding
import com.android.billingclient.api.BillingFlowParams
import com.cytatro.BZApplication
import com.cytatro.pro.R
import com.cytatro.utils.billing.BillingClientLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.text.NumberFormat
import java.util.Currency
import org.threeten.bp.Period

class SubscriptionActivity : BaseActivity() {
    private val viewModel: SubscriptionViewModel by viewModels()

    private lateinit var binding: ActivitySubscriptionBinding
    private lateinit var billingClientLifecycle: BillingClientLifecycle
    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_subscription)
        binding.vm = viewModel
        
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black_24px)

        Firebase.analytics.logEvent("SubscriptionShowScreen", Bundle.EMPTY)

        billingClientLifecycle = (application as BZApplication).billingClientLifecycle
        // The billing object is taken from the application and starts following this activity's
        // lifecycle; the lateinit field must be set here before the observers below read its
        // LiveData.
        lifecycle.addObserver(billingClientLifecycle)

        // Exactly two newline-separated parts fill both views; any other count shows the whole
        // string in text1 and hides text2.
        val title = getString(R.string.go_pro_title).split("\n")
        if (title.size == 2) {
            binding.text1.text = title[0]
            binding.text2.text = title[1]
        } else {
            binding.text1.text = getString(R.string.go_pro_title)
            binding.text2.isGone = true
        }

        fun handleBuyClick(@Suppress("UNUSED_PARAMETER") unit: Unit) {
            Firebase.analytics.logEvent("SubscriptionClickBuy", Bundle.EMPTY)

            // Returns without a flow when details have not loaded yet or the stored SKU id has no
            // entry in the map.
            val skuDetails = billingClientLifecycle.skuDetails.value ?: return
            val sku = prefsWrapper.prefs.getString("SubscriptionSku", "") ?: ""
            val skuDetail = skuDetails[sku] ?: return

            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build()
            billingClientLifecycle.launchBillingFlow(this, flowParams)
        }
        // handleBuyClick runs from the view model's event rather than directly from the click
        // listener.
        viewModel.event.observe(this, EventObserver(::handleBuyClick))
        binding.btn1.setOnClickListener { viewModel.onBuyClick() }
        
        billingClientLifecycle.skuDetails.observe(this) { skuDetails ->
            val sku = prefsWrapper.prefs.getString("SubscriptionSku", "") ?: ""
            // Until the map holds the stored SKU, the button and progress bar keep their layout
            // state.
            val skuDetail = skuDetails[sku] ?: return@observe

            binding.btn1.isVisible = true
            binding.progressBar1.isGone = true

            // The trial is an ISO-8601 period and only its days field is shown: "P7D" gives 7,
            // "P1W" is parsed as 7 days, and "P1M" gives 0.
            val duration = Period.parse(skuDetail.freeTrialPeriod)
            val formatter = NumberFormat.getCurrencyInstance()
            formatter.currency = Currency.getInstance(skuDetail.priceCurrencyCode)
            formatter.maximumFractionDigits = 2
            formatter.minimumFractionDigits = 0
            // 4990000 micros becomes 4.99; with zero minimum fraction digits, 5000000 formats
            // without decimals, such as "$5" in a US locale.
            val price = formatter.format(skuDetail.priceAmountMicros.toDouble() / 1_000_000)

            binding.btn1.text = getString(R.string.go_pro_subscription_try_free_btn, duration.days.toString())
            val priceString = getString(R.string.go_pro_subscription_price, price)
            // Shrink everything after the price itself
            val spannableString = SpannableString(priceString)
            // For a string that begins with a five-character price such as "$4.99", characters
            // from index 5 to the end are drawn at 0.6 times the size.
            spannableString.setSpan(RelativeSizeSpan(0.6f), price.length, priceString.length, 0)
            binding.text3.text = spannableString
        }

        fun handlePurchaseComplete(@Suppress("UNUSED_PARAMETER") event: Unit) {
            Firebase.analytics.logEvent("SubscriptionPurchaseComplete", Bundle.EMPTY)

            val builder = MaterialAlertDialogBuilder(this)
            val dialog = builder.setMessage(R.string.block_ads_success_message)
                                    .setPositiveButton(R.string.ok) { _, _ -> finish() }
                                    .setCancelable(false)
                                    .create()
            // Kept in the field so onPause can dismiss it.
            this.dialog = dialog
            dialog.show()
        }

        billingClientLifecycle.event.observe(this, EventObserver(::handlePurchaseComplete))
    }

    override fun onPause() {
        // Only a showing dialog is dismissed and cleared; dismissing it here does not run the OK
        // listener, so the activity is not finished.
        dialog?.apply { if (isShowing) { dismiss(); dialog = null } }
        super.onPause()
    }

    /**
     * Each buy click posts a new Resource wrapping Unit, which the activity's EventObserver hands
     * to handleBuyClick.
     */
    class SubscriptionViewModel : ViewModel() {
        private val mutableEvent = MutableLiveData<Resource<Unit>>()
        val event: LiveData<Resource<Unit>>
            get() = mutableEvent

        fun onBuyClick() {
            // setValue must run on the main thread, which holds for the click listener that calls
            // this.
            mutableEvent.value = Resource(Unit)
        }
    }

    companion object
}
