/*
 * Shows a discounted upgrade offer whose picture, texts and SKU arrive as intent extras, animates
 * it in, and runs an in-app purchase of that SKU. onCreate fills the views, posts
 * EntranceAnimator, loads the picture and starts a billing inventory query. QueryListener then
 * asks for purchase status, and InventoryListener records whether any ad-blocking SKU is owned,
 * closing the screen if one is. Clicks on the picture, discount text or button start a purchase,
 * and PurchaseListener records its result. Each listener holds the activity weakly and does
 * nothing once it has been collected.
 */
package com.cytatro.ux.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.date.Prefs
import app.date.billing.BillingHelper
import app.date.billing.BillingResult
import app.date.billing.Inventory
import app.date.billing.Purchase
import app.reminder.list.ImmLeakFixActivity
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cytatro.pro.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.ref.WeakReference

class GoProDiscountActivity : ImmLeakFixActivity() {
  companion object {
    private val TAG = GoProDiscountActivity::class.java.simpleName

    private const val EXTRA_PICTURE = "extra_picture"
    private const val EXTRA_TITLE = "extra_title"
    private const val EXTRA_DESCRIPTION = "extra_description"
    private const val EXTRA_DISCOUNT = "extra_discount"
    private const val EXTRA_SKU = "extra_sku"

    /**
     * Uses request code 2, so the caller's onActivityResult gets RESULT_OK after a completed
     * purchase, or RESULT_CANCELED when the screen closes itself with a toast.
     */
    fun start(
      activity: Activity, picture: String, title: String,
      description: String, discount: String, sku: String
    ) {
      val intent = Intent(activity, GoProDiscountActivity::class.java)
      intent.putExtra(EXTRA_PICTURE, picture)
      intent.putExtra(EXTRA_TITLE, title)
      intent.putExtra(EXTRA_DESCRIPTION, description)
      intent.putExtra(EXTRA_DISCOUNT, discount)
      intent.putExtra(EXTRA_SKU, sku)

      activity.startActivityForResult(intent, 2)
    }

    /**
     * Called when an ad-blocking SKU is already owned: shows the screen title string as a toast,
     * then cancels and closes.
     */
    private fun finishWithDefaultMessage(activity: GoProDiscountActivity) {
      Toast.makeText(activity.applicationContext, R.string.go_pro_screen_title, Toast.LENGTH_LONG)
          .show()
      activity.setResult(Activity.RESULT_CANCELED)
      activity.finish()
    }

    /**
     * Called on billing query, check or purchase failures: shows the helper's message, then
     * cancels and closes.
     */
    private fun finishWithMessage(activity: GoProDiscountActivity, message: String) {
      Toast.makeText(activity.applicationContext, message, Toast.LENGTH_LONG).show()
      activity.setResult(Activity.RESULT_CANCELED)
      activity.finish()
    }
  }

  private lateinit var linearLayout: LinearLayout
  private lateinit var imageView: ImageView
  private lateinit var textTitle: TextView
  private lateinit var textDiscount: TextView
  private lateinit var textDescription: TextView
  private lateinit var fab: FloatingActionButton
  /**
   * Stays null until onCreate assigns it, which is why every use is guarded.
   */
  private var billing: BillingHelper? = null
  private lateinit var sku: String
  /**
   * Blocks a second purchase from starting while one is pending. The click listener sets it and
   * PurchaseListener clears it.
   */
  private var purchaseInProgress = false
  private var analytics: FirebaseAnalytics? = null

  /**
   * Each listener is built during construction and keeps only a weak reference, so billing
   * callbacks that arrive late do not hold the activity in memory.
   */
  private val clickListener = GoProClickListener(this@GoProDiscountActivity)
  private val queryListener = QueryListener(this@GoProDiscountActivity)
  private val inventoryListener = InventoryListener(this@GoProDiscountActivity)
  private val purchaseListener = PurchaseListener(this@GoProDiscountActivity)

  /**
   * Hands every result to the billing helper so it can complete a purchase flow it started.
   * Results that arrive before onCreate has assigned billing are ignored.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (billing != null) {
      billing!!.handleActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Theme, orientation and language are applied before super.onCreate and setContentView, so the
    // inflated views use them.
    setTheme(R.style.Theme_BZ_GoPro_Discount)

    val settings = Prefs.Settings2(this)
    settings.applyOrientation(this)
    settings.applyLanguage(this)
    super.onCreate(savedInstanceState)
    // Turns off the window transition, which leaves the entrance animation as the only motion.
    overridePendingTransition(0, 0)

    setContentView(R.layout.activity_go_pro_discount)

    // Throws if the activity is launched without the SKU extra. start always supplies one.
    sku = intent.getStringExtra(EXTRA_SKU)!!

    linearLayout = findViewById(R.id.linear1)
    imageView = findViewById(R.id.image1)
    textTitle = findViewById(R.id.text1)
    textDiscount = findViewById(R.id.text2)
    textDescription = findViewById(R.id.text3)
    fab = findViewById(R.id.btn1)

    textTitle.text = intent.getStringExtra(EXTRA_TITLE)
    textDiscount.text = intent.getStringExtra(EXTRA_DISCOUNT)
    textDescription.text = intent.getStringExtra(EXTRA_DESCRIPTION)
    fab.setOnClickListener(clickListener)
    textDiscount.setOnClickListener(clickListener)
    imageView.setOnClickListener(clickListener)

    // Posted so it runs after layout, once linearLayout.height has been measured. Run directly,
    // the height would read 0 and the panel would not start below the screen.
    linearLayout.post(EntranceAnimator(linearLayout, imageView, textTitle, textDiscount, textDescription, fab))

    Glide
        .with(this@GoProDiscountActivity)
        .load(intent.getStringExtra(EXTRA_PICTURE))
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(imageView)

    // Starts the billing chain. QueryListener receives the query result and goes on to
    // checkPurchase.
    billing = BillingHelper.getInstance(this)
    billing!!.queryInventory(queryListener)

    analytics = FirebaseAnalytics.getInstance(this)
  }

  /**
   * Slides the panel up over 400 ms, then staggers the children, each over 200 ms: the picture
   * fades in at 450 ms, the title at 500, the discount scales up at 550, the description at 600
   * and the button at 650. The last one finishes at 850 ms.
   */
  internal class EntranceAnimator(
    private val linearLayout: LinearLayout, private val picture: ImageView, private val title: TextView,
    private val discount: TextView, private val description: TextView, private val fab: FloatingActionButton
  ) : Runnable {

    override fun run() {
      linearLayout.visibility = View.VISIBLE
      // Offsets the panel by its own height so it starts just below its laid-out position.
      ViewCompat.setTranslationY(linearLayout, linearLayout.height.toFloat())

      // set initial state
      picture.alpha = 0f
      title.alpha = 0f
      description.alpha = 0f

      discount.scaleX = 0f
      discount.scaleY = 0f

      fab.scaleX = 0f
      fab.scaleY = 0f

      // layout show
      ViewCompat.animate(linearLayout).let {
        it.translationY(0f)
        it.setDuration(400)
        it.setInterpolator(AccelerateInterpolator())
        it.start()
      }

      // picture show
      ViewCompat.animate(picture).let {
        it.alpha(1f)
        it.setDuration(200)
        it.setInterpolator(AccelerateDecelerateInterpolator())
        it.setStartDelay(450)
        it.start()
      }

      // title show
      ViewCompat.animate(title).let {
        it.alpha(1f)
        it.setDuration(200)
        it.setInterpolator(AccelerateDecelerateInterpolator())
        it.setStartDelay(500)
        it.start()
      }

      // discount show
      ViewCompat.animate(discount).let {
        it.scaleX(1f)
        it.setDuration(200)
        it.setInterpolator(AccelerateDecelerateInterpolator())
        it.setStartDelay(550)
        it.start()
      }

      ViewCompat.animate(discount).let {
        it.scaleY(1f)
        it.setDuration(200)
        it.setInterpolator(AccelerateDecelerateInterpolator())
        it.setStartDelay(550)
        it.start()
      }

      // description show
      ViewCompat.animate(description).let {
        it.alpha(1f)
        it.setDuration(200)
        it.setInterpolator(AccelerateDecelerateInterpolator())
        it.setStartDelay(600)
        it.start()
      }

      // fab show
      ViewCompat.animate(fab).let {
        it.scaleX(1f)
        it.setDuration(200)
        it.setInterpolator(AccelerateDecelerateInterpolator())
        it.setStartDelay(650)
        it.start()
      }

      ViewCompat.animate(fab).let {
        it.scaleY(1f)
        it.setDuration(200)
        it.setInterpolator(AccelerateDecelerateInterpolator())
        it.setStartDelay(650)
        it.start()
      }
    }
  }

  internal class GoProClickListener(activity: GoProDiscountActivity) : View.OnClickListener {
    private val activityRef: WeakReference<GoProDiscountActivity> = WeakReference(activity)

    override fun onClick(view: View) {
      val activity = activityRef.get() ?: return

      // Logs a per-discount analytics event only for these three SKUs. Any other SKU logs nothing
      // but still goes on to purchase.
      when (activity.sku) {
        "block_ads_discount_25" -> {
          if (activity.analytics != null) {
            activity.analytics!!.logEvent("GO_PRO_CLICK_CTA_DISCOUNT_25", Bundle.EMPTY)
          }
        }

        "block_ads_discount_50" -> {
          if (activity.analytics != null) {
            activity.analytics!!.logEvent("GO_PRO_CLICK_CTA_DISCOUNT_50", Bundle.EMPTY)
          }
        }

        "block_ads_discount_75" -> {
          if (activity.analytics != null) {
            activity.analytics!!.logEvent("GO_PRO_CLICK_CTA_DISCOUNT_75", Bundle.EMPTY)
          }
        }
      }

      val sku = activity.sku

      // Only one purchase can be pending at a time. Clicks during a pending purchase only log the
      // event.
      if (!activity.purchaseInProgress) {
        activity.purchaseInProgress = true

        if (activity.billing != null) activity.billing!!.purchase(
            activity, sku, 1, activity.purchaseListener
        )
      }
    }
  }

  internal class QueryListener(activity: GoProDiscountActivity) : BillingHelper.ResultListener {
    private val activityRef: WeakReference<GoProDiscountActivity> = WeakReference(activity)

    override fun onResult(responseStatus: BillingResult) {
      val activity = activityRef.get() ?: return

      // On success the check for owned purchases runs next. On failure the screen closes with the
      // helper's message.
      if (responseStatus.isSuccess) {
        if (activity.billing != null) activity.billing!!.checkPurchase(activity.inventoryListener)
      } else {
        finishWithMessage(activity, responseStatus.message)
      }
    }
  }

  internal class InventoryListener(activity: GoProDiscountActivity) : BillingHelper.StatusListener {
    private val activityRef: WeakReference<GoProDiscountActivity> = WeakReference(activity)

    override fun onPurchaseChecked(responseStatus: BillingResult, inventory: Inventory?) {
      val activity = activityRef.get() ?: return

      val settings = Prefs.Settings2(activity)

      if (responseStatus.isFailure) {
        finishWithMessage(activity, responseStatus.message)
      } else {
        // Owning any of the four SKUs counts, so a full-price purchase also ends the discount
        // offer. A null inventory counts as not purchased.
        val isPurchased = (inventory != null && inventory.purchases.containsKey("block_ads"))
                || (inventory != null && inventory.purchases.containsKey("block_ads_discount_25"))
                || (inventory != null && inventory.purchases.containsKey("block_ads_discount_50"))
                || (inventory != null && inventory.purchases.containsKey("block_ads_discount_75"))

        // Written even when false, so an earlier blocked flag is cleared if nothing is owned.
        settings.setAdsBlocked(isPurchased)

        // When nothing is owned, the screen stays open so the user can buy.
        if (isPurchased) {
          finishWithDefaultMessage(activity)
        }
      }
    }
  }

  internal class PurchaseListener(activity: GoProDiscountActivity) : BillingHelper.FinishListener {
    private val activityRef: WeakReference<GoProDiscountActivity> = WeakReference(activity)

    override fun onPurchaseFinished(responseStatus: BillingResult, purchase: Purchase?) {
      val activity = activityRef.get() ?: return
      // Cleared before anything else, so the user can retry after an outcome that keeps the screen
      // open.
      activity.purchaseInProgress = false

      val settings = Prefs.Settings2(activity)

      if (responseStatus.isFailure) {
        // A failure with response code -1005 leaves the screen open with no message. Any other
        // failure closes it.
        if (responseStatus.responseCode != -1005) {
          finishWithMessage(activity, responseStatus.message)
        }
      } else if (purchase?.itemId == "block_ads"
          || purchase?.itemId == "block_ads_discount_25"
          || purchase?.itemId == "block_ads_discount_50"
          || purchase?.itemId == "block_ads_discount_75"
      ) {
        settings.setAdsBlocked(true)
        if (activity.analytics != null) {
          activity.analytics!!.logEvent("GO_PRO_PURCHASE_COMPLETE", Bundle.EMPTY)
        }

        // RESULT_OK tells the caller that ads are now blocked.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
      }
    }
  }
}
