/*
 * Forwards a widget click to LineWidgetService.enqueueUpdate with its "extra_position" value. A
 * null context stops here, and a null intent or missing extra gives position 0.
 */
package com.cytatro.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cytatro.ux.widget.LineWidgetService

class LineWidgetServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        val clickedPosition = intent?.getIntExtra("extra_position", 0) ?: 0
        LineWidgetService.enqueueUpdate(context, clickedPosition)
    }
}
