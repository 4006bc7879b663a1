/*
 * Forwards a widget click broadcast to CalendarWidgetService.enqueueUpdate. A null context stops
 * here; a null intent or missing extras give position 0 and widget id -1.
 */
package com.cytatro.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cytatro.ux.widget.CalendarWidgetService

class CalendarWidgetServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        val clickedPosition = intent?.getIntExtra("extra_position", 0) ?: 0
        val appWidgetId = intent?.getIntExtra("appWidgetId", -1) ?: -1
        CalendarWidgetService.enqueueUpdate(context, clickedPosition, appWidgetId)
    }
}
