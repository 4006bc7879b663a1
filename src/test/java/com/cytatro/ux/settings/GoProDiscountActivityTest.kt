/*
 * Opens the discount purchase screen with its extras: an empty picture, a title, a description,
 * the discount text and the SKU. It checks that the discount text is shown, then buys through the
 * button with the store from installPlayStore. A paid purchase must finish the screen with
 * RESULT_OK and store is_ads_blocked as true.
 */
package com.cytatro.ux.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.date.Prefs
import com.cytatro.pro.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoProDiscountActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun offersItsDiscountSkuAndBuysIt() {
        val store = installPlayStore(paying = true)
        val intent = Intent(app, GoProDiscountActivity::class.java)
                .putExtra("extra_picture", "").putExtra("extra_title", "Winter sale")
                .putExtra("extra_description", "Half price").putExtra("extra_discount", "-50%")
                .putExtra("extra_sku", "block_ads_discount_50")
        val activity = Robolectric.buildActivity(GoProDiscountActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("-50%", activity.findViewById<TextView>(R.id.text2).text.toString())
        activity.findViewById<FloatingActionButton>(R.id.btn1).performClick()
        // There is no idle after the result is handed back. Finishing, the result code and the
        // preference are checked straight away.
        finishStorePurchase(activity, store)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(Prefs.Settings2(app).prefs.getBoolean("is_ads_blocked", false))
    }
}
