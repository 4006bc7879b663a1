package com.cytatro

import android.app.Application
import com.cytatro.utils.billing.BillingClientLifecycle
import com.google.firebase.FirebaseApp

/**
 * The application: starts Firebase and holds the one Play Billing client that screens observe.
 */
class BZApplication : Application() {

    val billingClientLifecycle: BillingClientLifecycle by lazy { BillingClientLifecycle(this) }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
