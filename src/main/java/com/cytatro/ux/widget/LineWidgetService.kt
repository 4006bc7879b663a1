/*
 * Redraws every instance of the line widget so that it shows one upcoming reminder at a time, a
 * count of matching reminders and buttons to step through them. enqueueUpdate queues a job
 * carrying a position, and onHandleWork hands that intent to updateWidgets. updateWidgets rebuilds
 * each widget's RemoteViews from a fresh provider query, filtered by that widget's own time filter
 * and sorted by date. The next arrow broadcasts the position plus one to
 * LineWidgetServiceReceiver, and applyStatusIcon adds the birthday icon or colour dot beside the
 * title.
 */
package com.cytatro.ux.widget

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.date.DateUtils
import app.date.DateUtils.TimeWrapper
import app.date.Prefs
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.receiver.LineWidgetServiceReceiver
import com.cytatro.ux.BZDetailsActivity
import com.cytatro.ux.MainActivity
import androidx.core.app.JobIntentService

class LineWidgetService : JobIntentService() {

    public override fun onHandleWork(intent: Intent) {
        updateWidgets(this, intent)
    }

    companion object {

        /**
         * Uses job ID 1 for this service class, because JobIntentService requires every enqueue
         * for one service class to use the same ID.
         */
        fun enqueueUpdate(context: Context, position: Int) {
            val workIntent = Intent(context, LineWidgetService::class.java)
            workIntent.putExtra("extra_position", position)
            JobIntentService.enqueueWork(context, LineWidgetService::class.java, 1, workIntent)
        }

        fun updateWidgets(context: Context, intent: Intent?) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, LineWidget::class.java))

            // A null intent and a missing extra both start at position 0.
            val initialPosition = intent?.getIntExtra("extra_position", 0) ?: 0

            for (i in widgetIds.indices) {
                val nextBzzIntent = Intent(context, LineWidgetServiceReceiver::class.java)
                nextBzzIntent.action = "com.cytatro.pro.action_line_widget_service_receiver"
                // Request code 0 with FLAG_UPDATE_CURRENT makes every widget's next arrow share
                // one PendingIntent, and its position extra is replaced on each pass, so all line
                // widgets step together.
                nextBzzIntent.putExtra("extra_position", initialPosition + 1)
                val pendingBzzIntent = PendingIntent.getBroadcast(context, 0, nextBzzIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                val newReminderIntent = Intent(context, BZDetailsActivity::class.java)
                newReminderIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // The request code is the current time modulo 10000, so it lies between 0 and
                // 9999.
                val pendingNewReminderIntent = PendingIntent.getActivity(context, (System.currentTimeMillis() % 10000).toInt(), newReminderIntent, 0)

                val mainIntent = Intent(context, MainActivity::class.java)
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val pendingMainIntent = PendingIntent.getActivity(context, 0, mainIntent, 0)

                val settings = Prefs.Settings2(context)
                val theme = settings.getAppWidgetTheme(widgetIds[i])
                val layoutId = theme.lineWidgetLayout
                val widgetView = RemoteViews(context.packageName, layoutId)

                // Keeps every row except those whose status is DISMISSED and whose alarm is ONCE
                // at the same time; the query runs again for each widget because the time filter
                // below is set per widget.
                val cursor = context.contentResolver.query(BzzzContract.bzzzUri, null, "status is not ? or alarm is not ?", arrayOf("DISMISSED", "ONCE"), null)
                val reminders = ArrayList<Bzzz>()

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val bzzz = Bzzz(cursor)
                        if (PermanentNotificationService.isNotifiable(bzzz, settings.getAppWidgetTimeFilter(widgetIds[i]))) {
                            reminders.add(bzzz)
                        }
                    } while (cursor.moveToNext())
                }

                DateUtils.sortByDate(reminders)

                // The cursor is closed only after all rows are copied into Bzzz objects; a null
                // cursor leaves the list empty, which falls into the no-reminders branch.
                cursor?.close()

                when {
                    // With nothing to show, the count frame, title and next arrow are hidden, and
                    // tapping the body opens MainActivity.
                    reminders.size == 0 -> {
                        widgetView.setViewVisibility(R.id.frame1, View.INVISIBLE)
                        widgetView.setViewVisibility(R.id.text3, View.GONE)
                        widgetView.setViewVisibility(R.id.image2, View.GONE)
                        widgetView.setTextViewText(R.id.text2, context.getString(R.string.no_reminders))
                        widgetView.setOnClickPendingIntent(R.id.linear1, pendingMainIntent)
                    }
                    reminders.size == 1 -> {
                        widgetView.setViewVisibility(R.id.frame1, View.VISIBLE)
                        widgetView.setViewVisibility(R.id.text3, View.VISIBLE)
                        // A single reminder hides the next arrow because there is nothing to cycle
                        // to.
                        widgetView.setViewVisibility(R.id.image2, View.GONE)
                        val countText = String.format("%d", reminders.size)
                        widgetView.setTextViewText(R.id.text1, countText)
                        widgetView.setTextViewText(R.id.text2, TimeWrapper(reminders[0].dateBzzz).formatRelativeDay(context, true))
                        widgetView.setTextViewText(R.id.text3, Bzzz.getBZTitle(context, reminders[0]))
                        applyStatusIcon(widgetView, R.id.text3, reminders, 0, theme.birthdayIcon)
                        widgetView.setOnClickPendingIntent(R.id.linear1, PermanentNotificationService.getCalendarDayIntent(context, reminders[0]))
                    }
                    else -> {
                        widgetView.setViewVisibility(R.id.frame1, View.VISIBLE)
                        widgetView.setViewVisibility(R.id.text3, View.VISIBLE)
                        widgetView.setViewVisibility(R.id.image2, View.VISIBLE)
                        // Wraps the requested position around the list; for example, position 7
                        // with 3 reminders shows index 1.
                        val pos = initialPosition % reminders.size
                        // The badge is capped, so 150 reminders show as 99.
                        val countText = String.format("%d", if (reminders.size <= 99) reminders.size else 99)
                        widgetView.setTextViewText(R.id.text1, countText)
                        widgetView.setTextViewText(R.id.text2, TimeWrapper(reminders[pos].dateBzzz).formatRelativeDay(context, true))
                        widgetView.setTextViewText(R.id.text3, Bzzz.getBZTitle(context, reminders[pos]))
                        applyStatusIcon(widgetView, R.id.text3, reminders, pos, theme.birthdayIcon)
                        widgetView.setOnClickPendingIntent(R.id.linear1, PermanentNotificationService.getCalendarDayIntent(context, reminders[pos]))
                    }
                }

                // These click targets and the background alpha are set after the branch, so they
                // apply in all three cases.
                widgetView.setOnClickPendingIntent(R.id.image2, pendingBzzIntent)
                widgetView.setOnClickPendingIntent(R.id.image1, pendingNewReminderIntent)
                widgetView.setOnClickPendingIntent(R.id.frame1, pendingMainIntent)
                widgetView.setInt(R.id.image3, "setAlpha", settings.getAppWidgetAlpha(widgetIds[i]))

                appWidgetManager.updateAppWidget(widgetIds[i], widgetView)
            }
        }

        /**
         * A birthday icon wins over a colour dot. Otherwise only the first character of colorId
         * picks the dot, so "12" gives blue and any other first character clears the start
         * drawable. An empty colorId leaves the drawables as the layout set them.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        fun applyStatusIcon(widgetView: RemoteViews, textViewId: Int, reminders: List<Bzzz>, index: Int, birthdayIcon: Int) {

            if (reminders[index].dateBirth != null) {
                widgetView.setTextViewCompoundDrawables(textViewId, birthdayIcon, 0, 0, 0)
            } else if (reminders[index].colorId.isNotEmpty()) {

                val dotIcon = when(reminders[index].colorId[0]) {
                    '1' -> R.drawable.list_widget_dot_blue
                    '2' -> R.drawable.list_widget_dot_red
                    '3' -> R.drawable.list_widget_dot_purple
                    '4' -> R.drawable.list_widget_dot_orange
                    '5' -> R.drawable.list_widget_dot_green
                    else -> 0
                }

                widgetView.setTextViewCompoundDrawables(textViewId, dotIcon, 0, 0, 0)
            }
        }
    }
}
