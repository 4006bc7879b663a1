/*
 * AppWidgetProvider for the list widget: updates redraw every list widget through
 * ListWidgetService, and removing a widget clears its stored settings.
 */
package com.cytatro.ux.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.date.Prefs

class ListWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        ListWidgetService.updateAllWidgets(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val settings = Prefs.Settings2(context)
        // Clears the stored settings for each removed widget ID, one at a time.
        for (appWidgetId in appWidgetIds) {
            settings.clearAppWidgetSettings(appWidgetId)
        }
    }
}
