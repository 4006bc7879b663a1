/*
 * Starts ArchiveService whenever any broadcast arrives, ignoring the received intent's action,
 * data and extras. API 26 and later use a foreground-service start; older versions use a wakeful
 * start that holds a wake lock.
 */
package com.cytatro.receiver

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.legacy.content.WakefulBroadcastReceiver
import com.cytatro.service.ArchiveService

class ArchiveReceiver : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Start the service, keeping the device awake while it is launching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(Intent(context, ArchiveService::class.java))
        } else {
            startWakefulService(context, Intent(context, ArchiveService::class.java))
        }
    }
}
