/*
 * Provider for the calendar widget. Any update redraws the instances through
 * CalendarWidgetService.updateAllWidgets, and deletion clears the stored per-widget settings of
 * each removed id.
 */
package com.cytatro.ux.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.date.Prefs

class CalendarWidget : AppWidgetProvider() {

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val settings2 = Prefs.Settings2(context)
        // Settings are keyed by widget id, so each deleted id is cleared one by one.
        for (appWidgetId in appWidgetIds) {
            settings2.clearAppWidgetSettings(appWidgetId)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        CalendarWidgetService.updateAllWidgets(context, null)
    }

    companion object {

        private val TAG = CalendarWidget::class.java.simpleName
    }
}
