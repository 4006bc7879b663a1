/*
 * Redraws every calendar widget. onHandleWork and enqueueUpdate route work through
 * JobIntentService into updateAllWidgets. That method first stores a new month position for one
 * widget when the intent carries one, then rebuilds each widget's header, week numbers and buttons
 * from the stored settings. Each widget's grid is bound to CalendarWidgetAdapterService with an
 * intent holding its id and position, and the final notifyAppWidgetViewDataChanged makes those
 * factories reload. The previous and next buttons broadcast to CalendarWidgetServiceReceiver with
 * position minus or plus one, so the stored per-widget position links one update to the next.
 */
package com.cytatro.ux.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.JobIntentService
import app.date.DateUtils
import app.date.Prefs
import com.cytatro.pro.R
import com.cytatro.receiver.CalendarWidgetServiceReceiver
import com.cytatro.ux.CalendarDayActivity
import com.cytatro.ux.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Updates all widgets in background thread
 *
 */
class CalendarWidgetService : JobIntentService() {
    public override fun onHandleWork(intent: Intent) {
        updateAllWidgets(this, intent)
    }

    companion object {

        private val TAG = CalendarWidgetService::class.java.simpleName

        /**
         * Enqueue work to handle widget updates.

         * @param context     context
         * @param position    widget month position, 0 for this month, 1 for next one and so forth
         * @param appWidgetId widget id whose position is stored
         */
        fun enqueueUpdate(context: Context, position: Int, appWidgetId: Int) {
            val intent = Intent(context, CalendarWidgetService::class.java)
            intent.putExtra("extra_position", position)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // JobIntentService expects one fixed job id for all work of this service class, so
            // every call passes the same id.
            JobIntentService.enqueueWork(context,
                    CalendarWidgetService::class.java, 5, intent)
        }

        /**
         * Updates all calendar widgets.

         * @param context     context
         * @param intent      Update Intent.
         *                    EXTRA_APPWIDGET_ID and extra_position set the stored month position of that widget.
         */
        fun updateAllWidgets(context: Context, intent: Intent?) {
            val manager = AppWidgetManager.getInstance(context)
            val settingsStore = Prefs.Settings2(context)
            val appWidgetIds = manager.getAppWidgetIds(ComponentName(context, CalendarWidget::class.java))

            // Only an intent with extra_position changes stored state, under the key
            // "app_widget_<id>_position"; a missing widget id is stored as -1. A null intent just
            // redraws with the positions already stored.
            if (intent != null && intent.hasExtra("extra_position")) {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                val position = intent.getIntExtra("extra_position", 0)
                val editor = settingsStore.prefs.edit()
                editor.putInt("app_widget_" + appWidgetId + "_position", position)
                editor.apply()
            }

            for (i in appWidgetIds.indices) {
                val layoutId = settingsStore.getAppWidgetTheme(appWidgetIds[i]).calendarWidgetLayout
                // A widget with no stored position shows the current month (position 0).
                val position = settingsStore.prefs.getInt("app_widget_" + appWidgetIds[i] + "_position", 0)
                val widgetView = RemoteViews(context.getPackageName(), layoutId)
                val adapterIntent = Intent(context, CalendarWidgetAdapterService::class.java)
                adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i])
                adapterIntent.putExtra("extra_position", position)
                // RemoteViewsService tells adapter intents apart with filterEquals, which ignores
                // extras. Copying the intent into its data URI gives each widget id and position
                // its own factory instead of sharing one.
                adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)))
                widgetView.setRemoteAdapter(R.id.grid1, adapterIntent)
                widgetView.setPendingIntentTemplate(R.id.grid1,
                        PendingIntent.getActivity(context, 0, Intent(context, CalendarDayActivity::class.java), 0))

                var pageIntent = Intent(context, CalendarWidgetServiceReceiver::class.java)
                pageIntent.setAction("com.cytatro.pro.action_next")

                // Both buttons use the widget id as request code, and their different actions keep
                // the two PendingIntents apart. FLAG_UPDATE_CURRENT refreshes the position extra
                // on every redraw.
                pageIntent.putExtra("extra_position", position + 1)
                pageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i])
                widgetView.setOnClickPendingIntent(R.id.btn2, PendingIntent
                        .getBroadcast(context, appWidgetIds[i], pageIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT))

                pageIntent = Intent(context, CalendarWidgetServiceReceiver::class.java)
                pageIntent.setAction("com.cytatro.pro.action_previous")
                pageIntent.putExtra("extra_position", position - 1)
                pageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i])
                widgetView.setOnClickPendingIntent(R.id.btn1, PendingIntent
                        .getBroadcast(context, appWidgetIds[i], pageIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                // Set the calendar day click intent template; this gets filled in during getViewAt in the factory class
                val starterIntent = Intent(context, CalendarDayActivity::class.java)
                // This template replaces the one set on grid1 above; getViewAt in the factory
                // fills in the day.
                widgetView.setPendingIntentTemplate(R.id.grid1,
                        PendingIntent.getActivity(context, 0, starterIntent, PendingIntent.FLAG_UPDATE_CURRENT))

                // Set month and year on current position
                val locale = Locale.getDefault()
                val formatter = SimpleDateFormat("LLLL yyyy", locale)

                // Uses the same month shift as the factory (now plus position months, day 1), so
                // the header and week numbers describe the month the grid shows.
                val cal = Calendar.getInstance()
                cal.add(Calendar.MONTH, position)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                // With firstDayOfWeek 0 the calendar uses ISO week rules, with weeks starting
                // Monday and a first week of at least four days, and these rules change
                // WEEK_OF_YEAR below.
                if (settingsStore.firstDayOfWeek == 0) {
                    cal.setMinimalDaysInFirstWeek(4)
                    cal.setFirstDayOfWeek(Calendar.MONDAY)
                }

                widgetView.setTextViewText(R.id.text1,
                        DateUtils.TimeWrapper(cal).formatWith(formatter))
                widgetView.setOnClickPendingIntent(R.id.text1, PendingIntent.getActivity(context,
                        0,
                        Intent(context, MainActivity::class.java),
                        0))
                // Fills the seven header cells text2 to text8 in the order getWeekdayLabels
                // returns for the chosen first day.
                val weekdays = DateUtils.getWeekdayLabels(settingsStore.firstDayOfWeek, context, "E", true)
                widgetView.setTextViewText(R.id.text2, weekdays[0])
                widgetView.setTextViewText(R.id.text3, weekdays[1])
                widgetView.setTextViewText(R.id.text4, weekdays[2])
                widgetView.setTextViewText(R.id.text5, weekdays[3])
                widgetView.setTextViewText(R.id.text6, weekdays[4])
                widgetView.setTextViewText(R.id.text7, weekdays[5])
                widgetView.setTextViewText(R.id.text8, weekdays[6])

                widgetView.setViewVisibility(R.id.textWeekNumber, if (settingsStore.isCalendarWeekNumber()) View.VISIBLE else View.GONE)
                widgetView.setViewVisibility(R.id.linearWeekNumbers, if (settingsStore.isCalendarWeekNumber()) View.VISIBLE else View.GONE)
                // The first row shows the week that holds the month's first day; rows 2 to 6
                // follow from it.
                var weekNumber = cal.get(Calendar.WEEK_OF_YEAR)
                var output = String.format("%d", weekNumber)
                widgetView.setTextViewText(R.id.textWeekNumber1, output)
                // In January, a week number above 50 means the 1st falls in the previous year's
                // last week (e.g. 53), so the next rows are simply 1 to 5.
                if (cal.get(Calendar.MONTH) == 0 && weekNumber > 50) {
                    output = String.format("%d", 1)
                    widgetView.setTextViewText(R.id.textWeekNumber2, output)
                    output = String.format("%d", 2)
                    widgetView.setTextViewText(R.id.textWeekNumber3, output)
                    output = String.format("%d", 3)
                    widgetView.setTextViewText(R.id.textWeekNumber4, output)
                    output = String.format("%d", 4)
                    widgetView.setTextViewText(R.id.textWeekNumber5, output)
                    output = String.format("%d", 5)
                    widgetView.setTextViewText(R.id.textWeekNumber6, output)
                } else {
                    // Otherwise the labels count up from the first week, six rows in all, and
                    // after the year's last week go on from 1.
                    val weeksInYear = cal.getActualMaximum(Calendar.WEEK_OF_YEAR)
                    // weekNumber++ yields the old value before adding one; with weekNumber 50 and
                    // 52 weeks in the year, the rows read 51, 52, 1, 2, 3.
                    output = String.format("%d", weekNumber++ % weeksInYear + 1)
                    widgetView.setTextViewText(R.id.textWeekNumber2, output)

                    output = String.format("%d", weekNumber++ % weeksInYear + 1)
                    widgetView.setTextViewText(R.id.textWeekNumber3, output)

                    output = String.format("%d", weekNumber++ % weeksInYear + 1)
                    widgetView.setTextViewText(R.id.textWeekNumber4, output)

                    output = String.format("%d", weekNumber++ % weeksInYear + 1)
                    widgetView.setTextViewText(R.id.textWeekNumber5, output)

                    output = String.format("%d", weekNumber++ % weeksInYear + 1)
                    widgetView.setTextViewText(R.id.textWeekNumber6, output)
                }

                //Set background alpha
                widgetView.setInt(R.id.image1, "setAlpha", settingsStore.getAppWidgetAlpha(appWidgetIds[i]))

                // Each widget is pushed with its own views before the grids are told to reload
                // below.
                manager.updateAppWidget(appWidgetIds[i], widgetView)
            }

            // Update the collection view, i.e. the day grid
            manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.grid1)
        }
    }
}
