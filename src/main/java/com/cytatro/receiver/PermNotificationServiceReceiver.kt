package com.cytatro.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cytatro.ux.widget.PermanentNotificationService

/**
 * The permanent notification's "next" arrow: shows the reminder at the position it carries.
 */
class PermNotificationServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        val clickedPosition = intent?.getIntExtra("extra_position", 0) ?: 0
        PermanentNotificationService.enqueueUpdate(context, clickedPosition)
    }
}
