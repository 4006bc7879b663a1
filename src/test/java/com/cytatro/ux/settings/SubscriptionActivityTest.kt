/*
 * Checks that SubscriptionActivity shows the price of the product whose id is stored under
 * SubscriptionSku, and that a purchase started from its buy button marks the user subscribed and
 * shows a dialog. A StandInPlayStore is installed before the activity is built, and the @After
 * step installs null, so other tests start with no store.
 */
package com.cytatro.ux.settings

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.date.Prefs
import com.android.billingclient.api.StandInPlayStore
import com.cytatro.pro.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun removeStore() = StandInPlayStore.install(null)

    @Test
    fun showsThePriceAndItsFlowEndsInTheSuccessDialog() {
        Prefs.Settings2(app).setString("SubscriptionSku", "pro_yearly")
        // 4990000 micros is 4.99 in USD, so the price text is expected to start with $4.99.
        StandInPlayStore.install(StandInPlayStore(true).addProduct("""{"productId":"pro_yearly","type":"subs",
            "price_amount_micros":4990000,"price_currency_code":"USD","freeTrialPeriod":"P1W"}"""))
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        // Idling runs what the activity's setup posted to the main looper, so the button and price
        // are read after that work has run.
        shadowOf(Looper.getMainLooper()).idle()
        val buy = activity.findViewById<Button>(R.id.btn1)
        assertEquals(View.VISIBLE, buy.visibility)
        assertTrue(activity.findViewById<TextView>(R.id.text3).text.startsWith("$4.99"))
        buy.performClick()
        // The purchase result and its dialog are checked only after the work the click posted has
        // run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Prefs.Settings2(app).prefs.getBoolean("is_subscribed", false))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
