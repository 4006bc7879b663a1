package com.cytatro.ux.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import com.android.vending.billing.StandInInAppBillingService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Puts the stand-in Play Store billing service where the app looks for the store's one. */
fun installPlayStore(paying: Boolean): StandInInAppBillingService {
    val app = RuntimeEnvironment.getApplication()
    val store = StandInInAppBillingService(app, paying)
    val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
    val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
    shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
    })
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, store)
    return store
}

/** Hands the store's buy screen answer back to the activity that opened it. */
fun finishStorePurchase(activity: Activity, store: StandInInAppBillingService) {
    val request = shadowOf(activity).lastIntentSenderRequest!!
    val result = store.purchaseScreenResult()
    shadowOf(activity).callOnActivityResult(request.requestCode, result.resultCode, result.resultData)
}
