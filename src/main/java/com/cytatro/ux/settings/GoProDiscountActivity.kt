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
import app.core.date.billing.BillingHelper
import app.core.date.billing.BillingResult
import app.core.date.billing.Inventory
import app.core.date.billing.Purchase
import app.reminder.list.ImmLeakFixActivity
import c.g.m.p
import c.g.m.u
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

    private fun finishWithDefaultMessage(activity: GoProDiscountActivity) {
      Toast.makeText(activity.applicationContext, R.string.go_pro_screen_title, Toast.LENGTH_LONG)
          .show()
      activity.setResult(Activity.RESULT_CANCELED)
      activity.finish()
    }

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
  private var billing: BillingHelper? = null
  private lateinit var sku: String
  private var purchaseInProgress = false
  private var analytics: FirebaseAnalytics? = null

  private val clickListener = GoProClickListener(this@GoProDiscountActivity)
  private val queryListener = QueryListener(this@GoProDiscountActivity)
  private val inventoryListener = InventoryListener(this@GoProDiscountActivity)
  private val purchaseListener = PurchaseListener(this@GoProDiscountActivity)

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (billing != null) {
      billing!!.handleActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.Theme_BZ_GoPro_Discount)

    val settings = Prefs.Settings2(this)
    settings.applyOrientation(this)
    settings.applyLanguage(this)
    super.onCreate(savedInstanceState)
    overridePendingTransition(0, 0)

    setContentView(R.layout.activity_go_pro_discount)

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

    linearLayout.post(EntranceAnimator(linearLayout, imageView, textTitle, textDiscount, textDescription, fab))

    Glide
        .with(this@GoProDiscountActivity)
        .load(intent.getStringExtra(EXTRA_PICTURE))
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(imageView)

    billing = BillingHelper.create(this)
    billing!!.connect(queryListener)

    analytics = FirebaseAnalytics.getInstance(this)
  }

  internal class EntranceAnimator(
    private val linearLayout: LinearLayout, private val picture: ImageView, private val title: TextView,
    private val discount: TextView, private val description: TextView, private val fab: FloatingActionButton
  ) : Runnable {

    override fun run() {
      linearLayout.visibility = View.VISIBLE
      p.d(linearLayout, linearLayout.height.toFloat())

      // set initial state
      picture.alpha = 0f
      title.alpha = 0f
      description.alpha = 0f

      discount.scaleX = 0f
      discount.scaleY = 0f

      fab.scaleX = 0f
      fab.scaleY = 0f

      // layout show
      p.a(linearLayout).let {
        it.b(0f)
        it.a(400)
        it.a(AccelerateInterpolator())
        it.b()
      }

      // picture show
      p.a(picture).let {
        it.a(1f)
        it.a(200)
        it.a(AccelerateDecelerateInterpolator())
        it.b(450)
        it.b()
      }

      // title show
      p.a(title).let {
        it.a(1f)
        it.a(200)
        it.a(AccelerateDecelerateInterpolator())
        it.b(500)
        it.b()
      }

      // discount show
      p.a(discount).let {
        it.a.get()?.animate()?.scaleX(1f)
        it.a(200)
        it.a(AccelerateDecelerateInterpolator())
        it.b(550)
        it.b()
      }

      p.a(discount).let {
        it.a.get()?.animate()?.scaleY(1f)
        it.a(200)
        it.a(AccelerateDecelerateInterpolator())
        it.b(550)
        it.b()
      }

      // description show
      p.a(description).let {
        it.a(1f)
        it.a(200)
        it.a(AccelerateDecelerateInterpolator())
        it.b(600)
        it.b()
      }

      // fab show
      p.a(fab).let {
        it.a.get()?.animate()?.scaleX(1f)
        it.a(200)
        it.a(AccelerateDecelerateInterpolator())
        it.b(650)
        it.b()
      }

      p.a(fab).let {
        it.a.get()?.animate()?.scaleY(1f)
        it.a(200)
        it.a(AccelerateDecelerateInterpolator())
        it.b(650)
        it.b()
      }
    }
  }

  internal class GoProClickListener(activity: GoProDiscountActivity) : View.OnClickListener {
    private val activityRef: WeakReference<GoProDiscountActivity> = WeakReference(activity)

    override fun onClick(view: View) {
      val activity = activityRef.get() ?: return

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

      if (!activity.purchaseInProgress) {
        activity.purchaseInProgress = true

        if (activity.billing != null) activity.billing!!.purchase(
            activity, sku, 1, activity.purchaseListener
        )
      }
    }
  }

  internal class QueryListener(activity: GoProDiscountActivity) : BillingHelper.QueryCallback {
    private val activityRef: WeakReference<GoProDiscountActivity> = WeakReference(activity)

    override fun onResult(responseStatus: BillingResult) {
      val activity = activityRef.get() ?: return

      if (responseStatus.isSuccess) {
        if (activity.billing != null) activity.billing!!.queryInventory(activity.inventoryListener)
      } else {
        finishWithMessage(activity, responseStatus.message)
      }
    }
  }

  internal class InventoryListener(activity: GoProDiscountActivity) : BillingHelper.InventoryCallback {
    private val activityRef: WeakReference<GoProDiscountActivity> = WeakReference(activity)

    override fun onResult(responseStatus: BillingResult, inventory: Inventory?) {
      val activity = activityRef.get() ?: return

      val settings = Prefs.Settings2(activity)

      if (responseStatus.isFailure) {
        finishWithMessage(activity, responseStatus.message)
      } else {
        val isPurchased = (inventory != null && inventory.purchases.containsKey("block_ads"))
                || (inventory != null && inventory.purchases.containsKey("block_ads_discount_25"))
                || (inventory != null && inventory.purchases.containsKey("block_ads_discount_50"))
                || (inventory != null && inventory.purchases.containsKey("block_ads_discount_75"))

        settings.setAdsBlocked(isPurchased)

        if (isPurchased) {
          finishWithDefaultMessage(activity)
        }
      }
    }
  }

  internal class PurchaseListener(activity: GoProDiscountActivity) : BillingHelper.PurchaseCallback {
    private val activityRef: WeakReference<GoProDiscountActivity> = WeakReference(activity)

    override fun onResult(responseStatus: BillingResult, purchase: Purchase?) {
      val activity = activityRef.get() ?: return
      activity.purchaseInProgress = false

      val settings = Prefs.Settings2(activity)

      if (responseStatus.isFailure) {
        if (responseStatus.responseCode != -1005) {
          finishWithMessage(activity, responseStatus.message)
        }
      } else if (purchase?.sku == "block_ads"
          || purchase?.sku == "block_ads_discount_25"
          || purchase?.sku == "block_ads_discount_50"
          || purchase?.sku == "block_ads_discount_75"
      ) {
        settings.setAdsBlocked(true)
        if (activity.analytics != null) {
          activity.analytics!!.logEvent("GO_PRO_PURCHASE_COMPLETE", Bundle.EMPTY)
        }

        activity.setResult(Activity.RESULT_OK)
        activity.finish()
      }
    }
  }
}
