/*
 * Keeps line widgets in step: every update redraws them through LineWidgetService with no intent,
 * and each deleted widget id has its stored settings cleared so they do not linger.
 */
package com.cytatro.ux.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.date.Prefs

class LineWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) {
        LineWidgetService.updateWidgets(context, null)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val settingsStore = Prefs.Settings2(context)
        for (id in appWidgetIds) {
            settingsStore.clearAppWidgetSettings(id)
        }
    }

    companion object {
        private val TAG = LineWidget::class.java.simpleName
    }
}
