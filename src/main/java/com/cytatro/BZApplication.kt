package com.cytatro

import android.app.Application
import androidx.work.Configuration
import com.cytatro.service.AlarmService
import com.cytatro.utils.billing.BillingClientLifecycle
import com.google.firebase.FirebaseApp

/**
 * The application: starts Firebase, creates the notification channels, holds the one Play Billing
 * client that screens observe, and gives WorkManager its configuration when it is first used (the
 * library's own start-up entry lives in its manifest, which this build does not merge).
 */
class BZApplication : Application(), Configuration.Provider {

    val billingClientLifecycle: BillingClientLifecycle by lazy { BillingClientLifecycle(this) }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        AlarmService.createNotificationChannels(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
