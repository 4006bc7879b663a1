/*
 * Feeds the day grid of the calendar app widget. The service gives each widget's collection view a
 * WidgetViewsFactory, which reads every row from the content provider, hands them to
 * CalendarDaysData for the month chosen by the intent's position, and builds one cell per day.
 * loadEvents runs in onCreate and again in onDataSetChanged, so each
 * notifyAppWidgetViewDataChanged on the grid reloads the rows before getCount and getViewAt read
 * daysData. The month offset and theme are fixed when the factory is built, so showing another
 * month needs an adapter intent with different extras.
 */
package com.cytatro.ux.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.calendar.CalendarDaysData
import app.date.DateUtils
import app.date.Prefs
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import java.util.Calendar
import java.util.GregorianCalendar

class CalendarWidgetAdapterService : RemoteViewsService() {

    public override fun onGetViewFactory(intent: Intent): RemoteViewsService.RemoteViewsFactory {
        return WidgetViewsFactory(this, intent)
    }

    inner class WidgetViewsFactory : RemoteViewsService.RemoteViewsFactory {
        private val context: Context
        private val settingsStore: Prefs.Settings2
        private val items = ArrayList<Bzzz>()
        private val daysData: CalendarDaysData
        private val widgetTheme: Prefs.WidgetTheme
        private val itemLayout: Int

        /**
         * The month is today's month shifted by extra_position (0 when absent), anchored on its
         * first day; for example, position 1 in May gives a grid for June 1. The theme is looked
         * up by widget id, and id 0 is used when the extra is missing.
         */
        constructor(context: Context, intent: Intent) {
            this.context = context
            this.settingsStore = Prefs.Settings2(context)
            val dateWrapper = DateUtils.TimeWrapper()
            dateWrapper.addMonths(intent.getIntExtra("extra_position", 0))
            this.widgetTheme = settingsStore.getAppWidgetTheme(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
            this.itemLayout = widgetTheme.calendarWidgetItemLayout
            daysData = CalendarDaysData(context, settingsStore.firstDayOfWeek,
                    GregorianCalendar(dateWrapper.year, dateWrapper.month, 1))
        }

        /**
         * Replaces items with every row of the query, then rebuilds the days; a null cursor leaves
         * the grid built from an empty list.
         */
        private fun loadEvents() {
            val cursor = context.contentResolver
                    .query(BzzzContract.bzzzUri, null, null, null, null)
            items.clear()

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val item = Bzzz(cursor)
                    items.add(item)
                } while (cursor.moveToNext())
            }
            cursor?.close()

            daysData.events = items
            daysData.buildDays()
            daysData.refresh(false)
        }

        /**
         * There is one grid cell per entry in daysData.days, and positions index straight into
         * that list.
         */
        override fun getCount(): Int = daysData.days.size

        override fun getItemId(position: Int): Long = position.toLong()

        override fun onCreate() {
            loadEvents()
        }

        override fun getLoadingView(): RemoteViews = RemoteViews(context.packageName, itemLayout)

        override fun getViewAt(position: Int): RemoteViews {
            val row = RemoteViews(context.packageName, itemLayout)
            val dateWrapper = DateUtils.TimeWrapper()
            // Today is marked only when the grid's year and month match the clock and the cell
            // title equals today's day number, e.g. "7" on the 7th.
            if (daysData.month.get(Calendar.YEAR) == dateWrapper.year && daysData.month.get(Calendar.MONTH) == dateWrapper.month
                    && daysData.days[position].title == dateWrapper.dayOfMonth.toString()) {
                row.setViewVisibility(R.id.image1, View.VISIBLE)
                row.setTextColor(R.id.date, this@CalendarWidgetAdapterService.getResources().getColor(android.R.color.white))
            } else {
                row.setViewVisibility(R.id.image1, View.INVISIBLE)
                // position % 7 is the column in a seven-wide grid, so weekend columns get pink
                // text and the other columns get the theme color.
                val weekends = DateUtils.getWeekendDays(daysData.firstDayOfWeek)
                val textColor = this@CalendarWidgetAdapterService.getResources().getColor(
                        if (weekends[position % 7])
                            R.color.pink_A700
                        else
                            widgetTheme.textColor)
                row.setTextColor(R.id.date, textColor)
            }
            row.setTextViewText(R.id.date, daysData.days[position].title)

            row.removeAllViews(R.id.linear1)
            // Draws one dot per character of the day's dots string, capped at five. Digits 1 to 5
            // pick a colored dot and any other character picks the theme dot, so "21x" gives red,
            // blue, then a theme dot.
            var i = 0
            while (true) {
                val dots = daysData.days[position].dots.toCharArray()
                if (i >= dots.size || i >= 5)
                    break
                if (dots[i] == '1') {
                    row.addView(R.id.linear1, RemoteViews(context.packageName, R.layout.custom_calendar_dot_blue))
                } else if (dots[i] == '2') {
                    row.addView(R.id.linear1, RemoteViews(context.packageName, R.layout.custom_calendar_dot_red))
                } else if (dots[i] == '3') {
                    row.addView(R.id.linear1, RemoteViews(context.packageName, R.layout.custom_calendar_dot_purple))
                } else if (dots[i] == '4') {
                    row.addView(R.id.linear1, RemoteViews(context.packageName, R.layout.custom_calendar_dot_orange))
                } else if (dots[i] == '5') {
                    row.addView(R.id.linear1, RemoteViews(context.packageName, R.layout.custom_calendar_dot_green))
                } else {
                    row.addView(R.id.linear1, RemoteViews(context.packageName, widgetTheme.dotLayout))
                }
                i++
            }
            // Set the fill-intent which will be used to fill-in the pending intent template which is
            // set on the collection view in CalendarWidgetService.
            if ((daysData.days[position].title != "")) {
                // Only cells with a non-empty title get a fill-in intent, which adds the day as an
                // ISO string under extra_day to the template set on grid1.
                val fillInIntent = Intent()
                fillInIntent.putExtra("extra_day", daysData.days[position].event!!.toIsoString())
                row.setOnClickFillInIntent(R.id.date, fillInIntent)
            }

            return row
        }

        override fun getViewTypeCount(): Int = 1

        /**
         * IDs are plain positions, so they are not stable across reloads.
         */
        override fun hasStableIds(): Boolean = false

        override fun onDataSetChanged() {
            // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged
            // on the collection view corresponding to this factory.

            // Reload the events
            val token = Binder.clearCallingIdentity()
            // Clearing the calling identity makes the provider query run as this app rather than
            // as the process that bound the service; restoring it in finally holds even when
            // loading throws.
            try {
                loadEvents()
            } finally {
                Binder.restoreCallingIdentity(token)
            }
        }

        override fun onDestroy() {

        }

    }

    companion object {
        private val TAG = CalendarWidgetAdapterService::class.java.simpleName
    }

}
