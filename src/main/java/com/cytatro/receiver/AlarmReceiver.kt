package com.cytatro.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.legacy.content.WakefulBroadcastReceiver
import com.cytatro.service.AlarmService

/**
 * Receives the alarm broadcast and forwards action, data and extras to AlarmService.
 */
class AlarmReceiver() : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, 
            intent: Intent) {
        // Android O and later need a foreground start; older versions keep a wake lock until
        // completeWakefulIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(buildServiceIntent(context, intent))
        } else {
            startWakefulService(context, buildServiceIntent(context, intent))
        }
    }

    companion object {
        /**
        Build an intent to be received by alarm receiver. It is used for pending intents. It does some default setup.
        @param context The context
        @return the intent
        */
        fun buildIntent(context: Context): Intent {
            // No data URI is set, so PendingIntents built from this intent with the same request
            // code match each other.
            val intent = Intent("com.cytatro.pro.action_alarm")
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.component = ComponentName(context, AlarmReceiver::class.java)
            // Add extras
            intent.putExtra("extra_sound", true)
            intent.putExtra("extra_vibrate", true)
            return intent
        }

        /**
        Builds the service intent from the intent received by [onReceive].
        @param context The context
        @param intent The received intent
        @return intent for the service
        */
        private fun buildServiceIntent(context: Context, intent: Intent): Intent {
            val serviceIntent = Intent(context, AlarmService::class.java)
            serviceIntent.action = intent.action
            serviceIntent.data = intent.data
            serviceIntent.putExtras(intent)
            return serviceIntent
        }
    }
}
