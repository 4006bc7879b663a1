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

    /**
     * The theme and layout are fixed when the factory is built, so a theme change only shows in a
     * new factory.
     */
    inner class ListViewsFactory(private val context: Context, private val intent: Intent) : RemoteViewsFactory {
        private val bzzzList = ArrayList<Bzzz>()
        private val settings = Prefs.Settings2(context)
        private val theme = settings.getAppWidgetTheme(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID))
        private val itemLayout = theme.listWidgetItemLayout
        private var showRelativeTime = false
        private var appWidgetId = 0

        /**
         * Rebuilds the list with the same filter as the line widget. The first reminder of each
         * calendar day becomes a SECTION row and the rest become REMINDER rows.
         */
        fun loadItems(appWidgetId: Int) {
            val c = context.contentResolver.query(BzzzContract.bzzzUri, null, "status is not ? or alarm is not ?", arrayOf("DISMISSED", "ONCE"), null)
            bzzzList.clear()
            if (c != null && c.moveToFirst()) {
                do {
                    val e = Bzzz(c)
                    e.viewHolderType = ReminderListAdapter.ViewHolderType.REMINDER
                    if (PermanentNotificationService.isNotifiable(e, settings.getAppWidgetTimeFilter(appWidgetId))) {
                        bzzzList.add(e)
                    }
                } while (c.moveToNext())
            }
            DateUtils.sortByDate(bzzzList)

            var later: TimeWrapper? = null
            var day: TimeWrapper
            // This depends on the sort above. For example, Mon 9:00, Mon 15:00, Tue 8:00 gives
            // SECTION, REMINDER, SECTION.
            for (e in bzzzList) {
                if (later == null) {
                    later = TimeWrapper(e.dateBzzz)
                    e.viewHolderType = ReminderListAdapter.ViewHolderType.SECTION
                } else {
                    day = TimeWrapper(e.dateBzzz)
                    if (DateUtils.isSameDate(later, day)) {
                        e.viewHolderType = ReminderListAdapter.ViewHolderType.REMINDER
                    } else {
                        e.viewHolderType = ReminderListAdapter.ViewHolderType.SECTION
                        later = day
                    }
                }
            }

            c?.close()
        }

        override fun getLoadingView(): RemoteViews? {
            return null
        }

        override fun getViewAt(position: Int): RemoteViews {
            val mView = RemoteViews(context.packageName, itemLayout)

            // A position past the end of the list gets the bare item layout instead of throwing.
            if (position < bzzzList.size) {
                val day = TimeWrapper(bzzzList[position].dateBzzz)
                val dateFormatted = if (showRelativeTime) day.formatCustomTime(context)
                else day.formatRelativeDay(context, true)
                mView.setTextViewText(R.id.text1, dateFormatted)
                mView.setTextViewText(R.id.text2, Bzzz.getBZTitle(context, bzzzList[position]))

                // A ringing reminder is red whatever the theme. A theme other than DARK or LIGHT
                // keeps the layout's colour.
                when {
                    "BZZZING" == bzzzList[position].status -> mView.setTextColor(R.id.text2, resources.getColor(R.color.red_A700))
                    theme === Prefs.WidgetTheme.DARK -> mView.setTextColor(R.id.text2, resources.getColor(R.color.text_secondary_dark))
                    theme === Prefs.WidgetTheme.LIGHT -> mView.setTextColor(R.id.text2, resources.getColor(R.color.text_secondary_light))
                }

                val snoozedIcon = if ("SNOOZED" == bzzzList[position].status) View.VISIBLE else View.GONE
                mView.setViewVisibility(R.id.text3, snoozedIcon)

                setColorDotIcon(this@ListWidgetAdapterService, mView, R.id.text2, bzzzList, position, theme.birthdayIcon)

                // Setting the maximum number of lines to text2
                mView.setInt(R.id.text2, "setMaxLines", Integer.MAX_VALUE)

                val fillInIntent = Intent()
                // A null id leaves the fill-in data null.
                val bzzzUri = bzzzList[position].id?.let { BzzzContract.buildBzzzUri(it.toLong().toString()) }
                fillInIntent.data = bzzzUri
                fillInIntent.putExtra("extra_day", TimeWrapper(bzzzList[position].dateBzzz).toIsoString())
                fillInIntent.putExtra("extra_activate_actions", true)
                // This is merged into the template that ListWidgetService sets on list1.
                mView.setOnClickFillInIntent(R.id.root, fillInIntent)
            }

            return mView
        }

        override fun getViewTypeCount(): Int {
            return 1// treat all rows as the same type so that cell re-use occurs
        }

        override fun getItemId(position: Int): Long {
            // Ids are positions and hasStableIds is false, so rows are not matched across reloads.
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun onCreate() {
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            loadItems(appWidgetId)

            val mins = settings.getAppWidgetTimeFilter(appWidgetId)
            // Relative time is used for filters from 1 to 1440 minutes, except 2. For example, 60
            // gives relative time, while 0, 2 or 2880 give the formatted date.
            showRelativeTime = 0L < mins && mins <= 1440L && mins != 2L
        }

        override fun onDataSetChanged() {
            // The provider query runs under this app's identity instead of the caller's. The
            // identity is restored in finally even if loading throws.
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
         * Works like applyStatusIcon but puts the icon in the end slot. Here an unknown colour
         * character clears the drawable explicitly.
         */
        fun setColorDotIcon(service: ListWidgetAdapterService, widgetView: RemoteViews, line2: Int, ix: List<Bzzz>, idx: Int, birthdayIcon: Int) {

            if (ix[idx].dateBirth != null) {
                widgetView.setTextViewCompoundDrawables(line2, 0, 0, birthdayIcon, 0)
            } else if (ix[idx].colorId.isNotEmpty()) {

                when (ix[idx].colorId[0]) {
                    '1' -> widgetView.setTextViewCompoundDrawables(line2, 0, 0, R.drawable.list_widget_dot_blue, 0)
                    '2' -> widgetView.setTextViewCompoundDrawables(line2, 0, 0, R.drawable.list_widget_dot_red, 0)
                    '3' -> widgetView.setTextViewCompoundDrawables(line2, 0, 0, R.drawable.list_widget_dot_purple, 0)
                    '4' -> widgetView.setTextViewCompoundDrawables(line2, 0, 0, R.drawable.list_widget_dot_orange, 0)
                    '5' -> widgetView.setTextViewCompoundDrawables(line2, 0, 0, R.drawable.list_widget_dot_green, 0)
                    else -> widgetView.setTextViewCompoundDrawables(line2, 0, 0, 0, 0)
                }
            }
        }
    }
}
