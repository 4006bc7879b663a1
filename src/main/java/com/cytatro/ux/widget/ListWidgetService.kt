package com.cytatro.ux.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import android.widget.RemoteViews
import app.date.Prefs
import androidx.core.app.JobIntentService
import com.cytatro.pro.R
import com.cytatro.ux.BZDetailsActivity
import com.cytatro.ux.CalendarDayActivity
import com.cytatro.ux.MainActivity
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Rebuilds every list widget's frame: header date, buttons, alpha, and the remote adapter that
 * fills list1.
 */
class ListWidgetService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        updateAllWidgets(this)
    }

    companion object {

        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, ListWidget::class.java))
            for (i in widgetIds.indices) {
                val newReminderIntent = Intent(context, BZDetailsActivity::class.java)
                newReminderIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
                // code. The line widget passes 0 here instead.
                val pendingNewReminderIntent = PendingIntent.getActivity(context, (System.currentTimeMillis() % 10000).toInt(), newReminderIntent, PendingIntent.FLAG_CANCEL_CURRENT)

                val mainIntent = Intent(context, MainActivity::class.java)
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val pendingMainIntent = PendingIntent.getActivity(context, 0, mainIntent, 0)

                val settings = Prefs.Settings2(context)
                val theme = settings.getAppWidgetTheme(widgetIds[i])
                val layoutId = theme.listWidgetLayout
                val widgetView = RemoteViews(context.packageName, layoutId)

                val serviceIntent = Intent(context, ListWidgetAdapterService::class.java)
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i])
                // When intents are compared, the extras are ignored, so we need to embed the extras
                // into the data so that the extras will not be ignored.
                serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
                widgetView.setRemoteAdapter(R.id.list1, serviceIntent)
                // Here we setup the a pending intent template. Individuals items of a collection
                // cannot setup their own pending intents, instead, the collection as a whole can
                // setup a pending intent template, and the individual items can set a fillInIntent
                // to create unique before on an item to item basis.
                val viewIntent = Intent(context, CalendarDayActivity::class.java)
                // One template with request code 0 is shared by all list widgets, and the row
                // fill-in intents make each click unique.
                val viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                widgetView.setPendingIntentTemplate(R.id.list1, viewPendingIntent)

                // The skeleton gives the locale's own order of weekday, day and month, evaluated
                // when the widget is rebuilt.
                val sdf = SimpleDateFormat(DateFormat.getBestDateTimePattern(context.resources.configuration.locale, "EEEE, d MMMM"))
                widgetView.setTextViewText(R.id.text1, sdf.format(Date(System.currentTimeMillis())))

                widgetView.setOnClickPendingIntent(R.id.image1, pendingNewReminderIntent)
                widgetView.setOnClickPendingIntent(R.id.text1, pendingMainIntent)
                widgetView.setInt(R.id.image3, "setAlpha", settings.getAppWidgetAlpha(widgetIds[i]))

                appWidgetManager.updateAppWidget(widgetIds[i], widgetView)
            }
            // Runs once after the loop for all ids, so each list's factory reloads its items
            // through onDataSetChanged.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.list1)
        }

        fun enqueueUpdate(context: Context) {
            val workIntent = Intent(context, ListWidgetService::class.java)
            JobIntentService.enqueueWork(context, ListWidgetService::class.java, 4, workIntent)
        }
    }
}
