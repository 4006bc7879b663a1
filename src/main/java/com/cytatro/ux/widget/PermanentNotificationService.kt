/*
 * Keeps an ongoing notification that shows reminders read from the reminder content provider, one
 * at a time. enqueueUpdate schedules onHandleWork with a list position. That method loads the
 * reminders, keeps those that isNotifiable accepts for the user's time filter, and sorts them. It
 * then fills a themed RemoteViews layout with the reminder at that position, taken modulo the list
 * size. Tapping the image2 view broadcasts the position plus one to
 * PermNotificationServiceReceiver, and applyTitleDrawable picks the icon shown beside the title.
 */
package com.cytatro.ux.widget

import android.annotation.TargetApi
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.provider.BzzzContract
import app.date.DateUtils
import app.date.DateUtils.TimeWrapper
import app.date.Prefs
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.receiver.PermNotificationServiceReceiver
import com.cytatro.ux.BZDetailsActivity
import com.cytatro.ux.CalendarDayActivity
import com.cytatro.ux.MainActivity

/**
 * Each update runs as JobIntentService work and rebuilds the whole notification from the provider,
 * rather than patching the one posted before.
 */
class PermanentNotificationService : JobIntentService() {
    companion object {
        private val TAG = PermanentNotificationService::class.java
                .simpleName

        /**
         * Queues one refresh that will show the reminder at position, taken modulo the filtered
         * list size in onHandleWork. Job id 2 must stay the same on every enqueue, because
         * JobIntentService needs one job id per service class.
         */
        fun enqueueUpdate(context: Context, position: Int) {
            val intent = Intent(context, PermanentNotificationService::class.java)
            intent.putExtra("extra_position", position)

            JobIntentService.enqueueWork(context, PermanentNotificationService::class.java, 2, intent)
        }

        /**
         * Builds the tap action that opens CalendarDayActivity on the reminder's day, with the
         * reminder URI as data and its date as an ISO string extra. bzzz.id must be non-null,
         * since the !! throws otherwise.
         */
        fun getCalendarDayIntent(context: Context, bzzz: Bzzz): PendingIntent {
            val detailIntent = Intent(context, CalendarDayActivity::class.java)
            detailIntent.data = BzzzContract.buildBzzzUri(bzzz.id!!.toString())
            detailIntent.putExtra("extra_day", TimeWrapper(bzzz.dateBzzz).toIsoString())
            // The request code is the current time modulo 10000, a value from 0 to 9999.
            // Successive calls therefore usually get a new PendingIntent, instead of matching an
            // earlier one, which with flags 0 would keep its old extras.
            return PendingIntent.getActivity(
                    context,
                    (System.currentTimeMillis() % 10000).toInt(), detailIntent, 0)
        }

        // remindBefore 1 and 2 cover the rest of today and tomorrow, other values are minutes ahead
        fun isNotifiable(bzzz: Bzzz, remindBefore: Long, nowTime: TimeWrapper = TimeWrapper()): Boolean {
            // Only NEW, SNOOZED and BZZZING reminders can pass. A remindBefore of zero or less
            // skips the time window, so the status alone decides.
            val isForNotification = bzzz.status == "NEW" || bzzz.status == "SNOOZED" || bzzz.status == "BZZZING"
            var result = isForNotification
            if (result && remindBefore > 0) {
                // The window always starts at midnight of nowTime's day. Reminders from earlier
                // today that are already past still pass, while anything from previous days fails.
                val todayStart = TimeWrapper(nowTime)
                todayStart.setHour(0)
                todayStart.setMinute(0)
                todayStart.setSecond(0)

                val compareTo: TimeWrapper
                // Examples with now at 14:00: remindBefore 1 ends at midnight plus 1439 minutes,
                // which is 23:59 today, and 2 ends at 23:59 tomorrow. A value of 60 ends at now
                // plus 60 minutes, 15:00 today. A value of 2880 is not under 1440, so it counts
                // from midnight and ends two days later at midnight.
                val minutesBefore = when (remindBefore) {
                    1L -> {
                        compareTo = TimeWrapper(todayStart)
                        (60 * 24) - 1.toLong()
                    }
                    2L -> {
                        compareTo = TimeWrapper(todayStart)
                        (60 * 24 * 2) - 1.toLong()
                    }
                    else -> {
                        // Windows shorter than a day are measured from now, while longer ones are
                        // measured from midnight, so a cutoff of a day or more lands on a fixed
                        // time of day.
                        if (remindBefore < 24 * 60) {
                            compareTo = TimeWrapper(nowTime)
                            remindBefore
                        } else {
                            compareTo = TimeWrapper(todayStart)
                            remindBefore
                        }
                    }
                }
                compareTo.addMillis(minutesBefore * 60 * 1000)

                val bzzzTimeWrapper = TimeWrapper(bzzz.dateBzzz)
                // Both conditions must hold: the reminder falls before the computed end and after
                // today's midnight.
                result = bzzzTimeWrapper.isBefore(compareTo) && bzzzTimeWrapper.isAfter(todayStart)
            }
            return result
        }
    }

    override fun onHandleWork(intent: Intent) {
        val listPosition = intent.getIntExtra("extra_position", 0)
        val settings = Prefs.Settings2(this)
        val permanentNotificationTheme = settings.permanentNotificationTheme

        // The setting defaults to true. When it is off, the else branch cancels the notification
        // posted under id 0.
        if (settings.prefs.getBoolean("need_show_permanent_notification", true)) {
            val builder = NotificationCompat.Builder(this, "channel_permanent")

            // An ongoing notification cannot be swiped away, and setOnlyAlertOnce stops each
            // refresh from sounding or vibrating again.
            builder.setOngoing(true)
            // Hiding the icon pairs an empty status icon with minimum priority, while showing it
            // uses the launcher icon with maximum priority.
            val hideIcon = settings.prefs.getBoolean("need_hide_permanent_notification_icon", true)
            builder.setSmallIcon(if (hideIcon) R.drawable.ic_stat_empty else R.drawable.ic_stat_launcher)
            builder.setPriority(if (hideIcon) NotificationCompat.PRIORITY_MIN else NotificationCompat.PRIORITY_MAX)
            builder.setCategory(NotificationCompat.CATEGORY_EVENT)
            builder.setOnlyAlertOnce(true)
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET)
            // On Android O and later, the lock-screen visibility set on channel_permanent
            // overrides the line above. It falls back to secret when that channel does not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setVisibility((getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .getNotificationChannel("channel_permanent")?.lockscreenVisibility
                        ?: NotificationCompat.VISIBILITY_SECRET)
            }

            val mainIntent = Intent(this, MainActivity::class.java)
            val mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0)

            // The layout comes from the user's notification theme, so every view id set below
            // (text1 to text4, image1 and image2) must exist in each theme's layout.
            val remoteViews = RemoteViews(applicationContext.packageName, permanentNotificationTheme.permanentNotificationLayout)
            builder.setContent(remoteViews)

            val newReminderIntent = Intent(this, BZDetailsActivity::class.java)

            // image1 opens BZDetailsActivity with no data. FLAG_CANCEL_CURRENT cancels any
            // matching earlier pending intent before this one is created.
            val uniqueId = (System.currentTimeMillis() % 10000).toInt()
            val newReminderPendingIntent = PendingIntent.getActivity(this, uniqueId, newReminderIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            remoteViews.setOnClickPendingIntent(R.id.image1, newReminderPendingIntent)

            val bzzzFilteredArray = ArrayList<Bzzz>()
            // The selection drops only the rows whose status is DISMISSED and whose alarm is ONCE
            // at the same time. Every other row goes on to isNotifiable with the user's time
            // filter, and a null cursor leaves the list empty.
            val cursor = contentResolver.query(BzzzContract.bzzzUri, null, "status is not ? or alarm is not ?", arrayOf("DISMISSED", "ONCE"), null)
            while (cursor?.moveToNext() == true) {
                val bzzz = Bzzz(cursor)
                val isNotifiable = isNotifiable(bzzz, settings.permanentNotificationTimeFilter.toLong())
                if (isNotifiable) {
                    bzzzFilteredArray.add(bzzz)
                }
            }
            cursor?.close()

            // Sorting before indexing keeps each position pointing at the same reminder from one
            // refresh to the next, as long as the data does not change.
            DateUtils.sortByDate(bzzzFilteredArray)

            // Filter value 1 is the rest-of-today window from isNotifiable. Only then does the
            // layout show the TODAY header with a time line, and other filters show the reminder's
            // relative day instead.
            val isTodayFilter = settings.permanentNotificationTimeFilter == 1

            // The header reads TODAY alone for zero or one reminder, and for example TODAY: 4 when
            // four reminders pass.
            val today = getString(R.string.today).toUpperCase()
            val stringBuilder = StringBuilder(today)
            if (bzzzFilteredArray.size > 1) {
                stringBuilder.append(":").append(" ").append(bzzzFilteredArray.size.toString())
            }
            val header: String = stringBuilder.toString()

            // Each branch sets the visibility and text of text1 to text4 and of image2, so what
            // the layout shows depends only on the branch taken.
            if (isTodayFilter) {
                when {
                    // With nothing to show, the compound drawable on text3 is cleared and tapping
                    // the notification opens MainActivity.
                    bzzzFilteredArray.size == 0 -> {
                        remoteViews.setViewVisibility(R.id.text1, View.GONE)
                        remoteViews.setTextViewText(R.id.text1, "")
                        remoteViews.setViewVisibility(R.id.text2, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text2, header)
                        remoteViews.setViewVisibility(R.id.text4, View.GONE)
                        remoteViews.setTextViewText(R.id.text4, "")
                        val bzzzListString = getString(R.string.no_reminders)
                        remoteViews.setViewVisibility(R.id.text3, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text3, bzzzListString)
                        remoteViews.setViewVisibility(R.id.image2, View.GONE)
                        remoteViews.setTextViewCompoundDrawables(R.id.text3, 0, 0, 0, 0)

                        builder.setContentIntent(mainPendingIntent)
                    }
                    // A single reminder hides image2, since there is nothing to step to, and
                    // tapping opens that reminder's calendar day.
                    bzzzFilteredArray.size == 1 -> {
                        val timeWrapper = TimeWrapper(bzzzFilteredArray[0].dateBzzz)
                        remoteViews.setViewVisibility(R.id.text1, View.GONE)
                        remoteViews.setTextViewText(R.id.text1, "")
                        remoteViews.setViewVisibility(R.id.text2, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text2, header)
                        remoteViews.setViewVisibility(R.id.text4, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text4, timeWrapper.formatCustomTime(this@PermanentNotificationService))
                        val bzzzString = Bzzz.getBZTitle(this@PermanentNotificationService, bzzzFilteredArray[0])
                        remoteViews.setViewVisibility(R.id.text3, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text3, bzzzString)
                        remoteViews.setViewVisibility(R.id.image2, View.GONE)

                        applyTitleDrawable(remoteViews, R.id.text3, bzzzFilteredArray, 0, permanentNotificationTheme.bdayIcon)

                        val pendingIntent = getCalendarDayIntent(this, bzzzFilteredArray[0])
                        builder.setContentIntent(pendingIntent)
                    }
                    else -> {
                        // Wrapping lets the position keep growing across taps: with 3 reminders,
                        // listPosition 4 shows index 1.
                        val position = listPosition % bzzzFilteredArray.size
                        val timeWrapper = TimeWrapper(bzzzFilteredArray[position].dateBzzz)
                        remoteViews.setViewVisibility(R.id.text1, View.GONE)
                        remoteViews.setTextViewText(R.id.text1, "")
                        remoteViews.setViewVisibility(R.id.text2, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text2, header)
                        remoteViews.setViewVisibility(R.id.text4, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text4, timeWrapper.formatCustomTime(this@PermanentNotificationService))
                        val bzzzString = Bzzz.getBZTitle(this@PermanentNotificationService, bzzzFilteredArray[position])
                        remoteViews.setViewVisibility(R.id.text3, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text3, bzzzString)
                        remoteViews.setViewVisibility(R.id.image2, View.VISIBLE)

                        applyTitleDrawable(remoteViews, R.id.text3, bzzzFilteredArray, position, permanentNotificationTheme.bdayIcon)

                        val pendingIntent = getCalendarDayIntent(this, bzzzFilteredArray[position])
                        builder.setContentIntent(pendingIntent)
                    }
                }
            } else {
                when {
                    bzzzFilteredArray.size == 0 -> {
                        remoteViews.setViewVisibility(R.id.text1, View.GONE)
                        remoteViews.setTextViewText(R.id.text1, "")
                        remoteViews.setViewVisibility(R.id.text2, View.GONE)
                        remoteViews.setTextViewText(R.id.text2, "")
                        remoteViews.setViewVisibility(R.id.text4, View.GONE)
                        remoteViews.setTextViewText(R.id.text4, "")
                        val bzzzListString = getString(R.string.no_reminders)
                        remoteViews.setViewVisibility(R.id.text3, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text3, bzzzListString)
                        remoteViews.setViewVisibility(R.id.image2, View.GONE)
                        remoteViews.setTextViewCompoundDrawables(R.id.text3, 0, 0, 0, 0)

                        builder.setContentIntent(mainPendingIntent)
                    }
                    bzzzFilteredArray.size == 1 -> {
                        val timeWrapper = TimeWrapper(bzzzFilteredArray[0].dateBzzz)
                        remoteViews.setViewVisibility(R.id.text1, View.GONE)
                        remoteViews.setTextViewText(R.id.text1, "")
                        val dateString = timeWrapper.formatRelativeDay(this, true)
                        remoteViews.setViewVisibility(R.id.text2, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text2, dateString)
                        remoteViews.setViewVisibility(R.id.text4, View.GONE)
                        remoteViews.setTextViewText(R.id.text4, "")
                        remoteViews.setViewVisibility(R.id.text3, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text3, Bzzz.getBZTitle(this@PermanentNotificationService, bzzzFilteredArray[0]))
                        remoteViews.setViewVisibility(R.id.image2, View.GONE)

                        applyTitleDrawable(remoteViews, R.id.text3, bzzzFilteredArray, 0, permanentNotificationTheme.bdayIcon)

                        val pendingIntent = getCalendarDayIntent(this, bzzzFilteredArray[0])
                        builder.setContentIntent(pendingIntent)
                    }
                    else -> {
                        val position = listPosition % bzzzFilteredArray.size
                        val timeWrapper = TimeWrapper(bzzzFilteredArray[position].dateBzzz)

                        // The counter is one-based, so index 2 of 5 reminders reads 3/5.
                        val counterBuilder = StringBuilder(String.format("%d", position + 1))
                        counterBuilder.append("/")
                                .append(bzzzFilteredArray.size)
                        val counter = counterBuilder.toString()

                        remoteViews.setViewVisibility(R.id.text1, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text1, counter)
                        remoteViews.setViewVisibility(R.id.text2, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text2, timeWrapper.formatRelativeDay(this, true))
                        remoteViews.setViewVisibility(R.id.text4, View.GONE)
                        remoteViews.setTextViewText(R.id.text4, "")
                        remoteViews.setViewVisibility(R.id.text3, View.VISIBLE)
                        remoteViews.setTextViewText(R.id.text3, Bzzz.getBZTitle(this@PermanentNotificationService, bzzzFilteredArray[position]))
                        remoteViews.setViewVisibility(R.id.image2, View.VISIBLE)

                        applyTitleDrawable(remoteViews, R.id.text3, bzzzFilteredArray, position, permanentNotificationTheme.bdayIcon)

                        val pendingIntent = getCalendarDayIntent(this, bzzzFilteredArray[position])
                        builder.setContentIntent(pendingIntent)
                    }
                }
            }

            val notification = builder.build()

            val nextPosition = listPosition + 1

            val intent = Intent(this, PermNotificationServiceReceiver::class.java)
            intent.action = "com.cytatro.pro.action_perm_notification_service_receiver"
            intent.putExtra("extra_position", nextPosition)
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single broadcast pending intent for
            // this action and replaces its position extra on each refresh, instead of creating new
            // ones.
            val nextPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            remoteViews.setOnClickPendingIntent(R.id.image2, nextPendingIntent)

            // Id 0 is fixed, so each refresh replaces the previous notification in place.
            NotificationManagerCompat.from(this).notify(0, notification)
        } else {
            NotificationManagerCompat.from(this).cancel(0)
        }
    }

    /**
     * setTextViewCompoundDrawables exists from API 16, hence the annotation. A non-null dateBirth
     * gets the theme's birthday icon in the start slot. Otherwise the first character of colorId
     * picks a dot, with '1' blue through '5' green, and any other character clears the drawable.
     * An empty colorId makes no call at all, so the view keeps the drawable from the layout.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    fun applyTitleDrawable(remoteViews: RemoteViews, viewId: Int, bzzzArray: List<Bzzz>, listPosition: Int,
                           birthDrawable: Int) {
        if (bzzzArray[listPosition].dateBirth != null) {
            remoteViews.setTextViewCompoundDrawables(viewId, birthDrawable, 0, 0, 0)
        } else {
            if (bzzzArray[listPosition].colorId.isNotEmpty()) {
                when (bzzzArray[listPosition].colorId[0]) {
                    '1' -> {
                        remoteViews.setTextViewCompoundDrawables(viewId, R.drawable.list_widget_dot_blue, 0, 0, 0)
                    }
                    '2' -> {
                        remoteViews.setTextViewCompoundDrawables(viewId, R.drawable.list_widget_dot_red, 0, 0, 0)
                    }
                    '3' -> {
                        remoteViews.setTextViewCompoundDrawables(viewId, R.drawable.list_widget_dot_purple, 0, 0, 0)
                    }
                    '4' -> {
                        remoteViews.setTextViewCompoundDrawables(viewId, R.drawable.list_widget_dot_orange, 0, 0, 0)
                    }
                    '5' -> {
                        remoteViews.setTextViewCompoundDrawables(viewId, R.drawable.list_widget_dot_green, 0, 0, 0)
                    }
                    else -> {
                        remoteViews.setTextViewCompoundDrawables(viewId, 0, 0, 0, 0)
                    }
                }
            }
        }
    }

}
