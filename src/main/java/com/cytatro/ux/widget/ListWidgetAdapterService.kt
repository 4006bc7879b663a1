/*
 * Supplies the rows of the list widget's scrolling list through a RemoteViewsService. Each bound
 * intent gets its own ListViewsFactory, which reads the widget ID from the intent. The factory
 * loads and date-sorts the matching reminders in onCreate and reloads them in onDataSetChanged.
 * getViewAt turns one cached reminder into a row and attaches a fill-in intent, which the host
 * merges into the pending intent template set for the list. setColorDotIcon places the birthday
 * icon or colour dot at the end of the title.
 */
package com.cytatro.ux.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.date.DateUtils
import app.date.DateUtils.TimeWrapper
import app.date.Prefs
import app.provider.BzzzContract
import app.reminder.list.ReminderListAdapter
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R

class ListWidgetAdapterService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return ListViewsFactory(this, intent)
    }

    inner class ListViewsFactory(private val context: Context, private val intent: Intent) : RemoteViewsFactory {
        private val bzzzList = ArrayList<Bzzz>()
        private val settings = Prefs.Settings2(context)
        /**
         * The theme is read once from the widget ID extra when the factory is built, so it stays
         * fixed for the factory's lifetime.
         */
        private val theme = settings.getAppWidgetTheme(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID))
        private val itemLayout = theme.listWidgetItemLayout
        private var showRelativeTime = false
        /**
         * Stays 0 until onCreate reads the real ID from the intent.
         */
        private var appWidgetId = 0

        /**
         * Runs the same provider query as the line widget and keeps only rows that pass this
         * widget's time filter. It then sorts them by date and marks the first reminder of each
         * calendar day as SECTION and the rest as REMINDER.
         */
        fun loadItems(appWidgetId: Int) {
            val cursor = context.contentResolver.query(BzzzContract.bzzzUri, null, "status is not ? or alarm is not ?", arrayOf("DISMISSED", "ONCE"), null)
            bzzzList.clear()
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val bzzz = Bzzz(cursor)
                    bzzz.viewHolderType = ReminderListAdapter.ViewHolderType.REMINDER
                    if (PermanentNotificationService.isNotifiable(bzzz, settings.getAppWidgetTimeFilter(appWidgetId))) {
                        bzzzList.add(bzzz)
                    }
                } while (cursor.moveToNext())
            }
            DateUtils.sortByDate(bzzzList)

            var sectionDay: TimeWrapper? = null
            var day: TimeWrapper
            // Example: reminders at Mon 09:00, Mon 14:00 and Tue 08:00 become SECTION, REMINDER,
            // SECTION.
            for (bzzz in bzzzList) {
                if (sectionDay == null) {
                    sectionDay = TimeWrapper(bzzz.dateBzzz)
                    bzzz.viewHolderType = ReminderListAdapter.ViewHolderType.SECTION
                } else {
                    day = TimeWrapper(bzzz.dateBzzz)
                    if (DateUtils.isSameDate(sectionDay, day)) {
                        bzzz.viewHolderType = ReminderListAdapter.ViewHolderType.REMINDER
                    } else {
                        bzzz.viewHolderType = ReminderListAdapter.ViewHolderType.SECTION
                        sectionDay = day
                    }
                }
            }

            cursor?.close()
        }

        override fun getLoadingView(): RemoteViews? {
            return null
        }

        override fun getViewAt(position: Int): RemoteViews {
            val rowView = RemoteViews(context.packageName, itemLayout)

            // A position past the end of the cached list yields the bare layout instead of
            // throwing.
            if (position < bzzzList.size) {
                val day = TimeWrapper(bzzzList[position].dateBzzz)
                val dateFormatted = if (showRelativeTime) day.formatCustomTime(context)
                else day.formatRelativeDay(context, true)
                rowView.setTextViewText(R.id.text1, dateFormatted)
                rowView.setTextViewText(R.id.text2, Bzzz.getBZTitle(context, bzzzList[position]))

                // A ringing reminder is shown in red before any theme colour is considered; themes
                // other than DARK and LIGHT keep the layout's colour.
                when {
                    "BZZZING" == bzzzList[position].status -> rowView.setTextColor(R.id.text2, resources.getColor(R.color.red_A700))
                    theme === Prefs.WidgetTheme.DARK -> rowView.setTextColor(R.id.text2, resources.getColor(R.color.text_secondary_dark))
                    theme === Prefs.WidgetTheme.LIGHT -> rowView.setTextColor(R.id.text2, resources.getColor(R.color.text_secondary_light))
                }

                val snoozedVisibility = if ("SNOOZED" == bzzzList[position].status) View.VISIBLE else View.GONE
                rowView.setViewVisibility(R.id.text3, snoozedVisibility)

                // Unlike the line widget, this puts the icon at the end of the title.
                setColorDotIcon(this@ListWidgetAdapterService, rowView, R.id.text2, bzzzList, position, theme.birthdayIcon)

                // Setting the maximum number of lines to text2
                rowView.setInt(R.id.text2, "setMaxLines", Integer.MAX_VALUE)

                val fillInIntent = Intent()
                // A null id leaves the fill-in intent without data.
                val bzzzUri = bzzzList[position].id?.let { BzzzContract.buildBzzzUri(it.toLong().toString()) }
                fillInIntent.data = bzzzUri
                fillInIntent.putExtra("extra_day", TimeWrapper(bzzzList[position].dateBzzz).toIsoString())
                fillInIntent.putExtra("extra_activate_actions", true)
                // When the row is tapped, the fill-in data and extras are merged into the list's
                // pending intent template.
                rowView.setOnClickFillInIntent(R.id.root, fillInIntent)
            }

            return rowView
        }

        override fun getViewTypeCount(): Int {
            return 1// treat all rows as the same type so that cell re-use occurs
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            // IDs are just positions, so they are not stable across reloads.
            return false
        }

        override fun onCreate() {
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            loadItems(appWidgetId)

            val timeFilter = settings.getAppWidgetTimeFilter(appWidgetId)
            // formatCustomTime is chosen only for filters above 0 and at most 1440, excluding 2;
            // for example, 60 selects it, while 0, 2 and 2880 fall back to formatRelativeDay.
            showRelativeTime = 0L < timeFilter && timeFilter <= 1440L && timeFilter != 2L
        }

        override fun onDataSetChanged() {
            // The widget host calls this over binder, so the caller's identity is cleared to run
            // the provider query as this app. It is restored in finally, even if loading throws.
            val savedIdentityToken = Binder.clearCallingIdentity()
            try {
                // Refresh the cached data.
                loadItems(appWidgetId)
            } finally {
                Binder.restoreCallingIdentity(savedIdentityToken)
            }
        }

        override fun onDestroy() {
            // In onDestroy() you should tear down anything that was setup for your data source,
            // eg. cursors, connections, etc.
        }

        override fun getCount(): Int {
            return bzzzList.size
        }
    }

    companion object {

        /**
         * Follows the same rules as applyStatusIcon but draws at the end side. An unrecognised
         * first character clears all four compound drawables, and a reminder with no birthday and
         * an empty colorId leaves them unchanged.
         */
        fun setColorDotIcon(service: ListWidgetAdapterService, widgetView: RemoteViews, textViewId: Int, reminders: List<Bzzz>, index: Int, birthdayIcon: Int) {

            if (reminders[index].dateBirth != null) {
                widgetView.setTextViewCompoundDrawables(textViewId, 0, 0, birthdayIcon, 0)
            } else if (reminders[index].colorId.isNotEmpty()) {

                when (reminders[index].colorId[0]) {
                    '1' -> widgetView.setTextViewCompoundDrawables(textViewId, 0, 0, R.drawable.list_widget_dot_blue, 0)
                    '2' -> widgetView.setTextViewCompoundDrawables(textViewId, 0, 0, R.drawable.list_widget_dot_red, 0)
                    '3' -> widgetView.setTextViewCompoundDrawables(textViewId, 0, 0, R.drawable.list_widget_dot_purple, 0)
                    '4' -> widgetView.setTextViewCompoundDrawables(textViewId, 0, 0, R.drawable.list_widget_dot_orange, 0)
                    '5' -> widgetView.setTextViewCompoundDrawables(textViewId, 0, 0, R.drawable.list_widget_dot_green, 0)
                    else -> widgetView.setTextViewCompoundDrawables(textViewId, 0, 0, 0, 0)
                }
            }
        }
    }
}
