/*
 * Recomputes each reminder's status and next fire time from the content provider, schedules one
 * exact wake-up alarm for the earliest of them plus any in-advance alarms, and posts or clears the
 * ringing notification. onHandleIntent runs on the IntentService worker thread. It reads the
 * reminder rows, corrects their statuses and dates with nextAlarmTime, and writes them back
 * through LocalService.updateBzzzs. It then queries again for rows now stored as BZZZING to build
 * notification 1 and start PlaybackService. The write-back must come before that second query,
 * because the query only sees stored statuses.
 */
package com.cytatro.service

import android.app.AlarmManager
import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.text.Html
import android.text.Spanned
import android.text.format.DateUtils.DAY_IN_MILLIS
import android.text.format.DateUtils.MINUTE_IN_MILLIS
import android.text.format.DateUtils.WEEK_IN_MILLIS
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.legacy.content.WakefulBroadcastReceiver
import app.date.DateUtils.TimeWrapper
import app.date.HashUtils
import app.date.Prefs
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.receiver.AlarmInAdvanceReceiver
import com.cytatro.receiver.AlarmReceiver
import com.cytatro.receiver.ArchiveReceiver
import com.cytatro.receiver.NotificationCompleteReceiver
import com.cytatro.receiver.NotificationSnoozeReceiver
import com.cytatro.utils.DaysOfWeekHolder
import com.cytatro.ux.MainActivatedActivity
import com.cytatro.ux.MainActivity
import com.cytatro.ux.widget.BDayCountdownService
import com.cytatro.ux.widget.CalendarWidgetService
import com.cytatro.ux.widget.LineWidgetService
import com.cytatro.ux.widget.ListWidgetService
import com.cytatro.ux.widget.PermanentNotificationService
import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar

/**
 * A background service, which schedules the reminders in AlarmManager.
 * Shows the notification for the reminders that are going off.
 */
class AlarmService : IntentService(TAG) {

    /**
     * Orders TimeWrappers by isBefore/isAfter; ascending=false flips the sign so the latest time
     * sorts first, and times that are neither before nor after compare as 0.
     */
    inner class TimeWrapperComparator(private val ascending: Boolean) : Comparator<TimeWrapper> {

        override fun compare(lhs: TimeWrapper, rhs: TimeWrapper): Int {
            return if (lhs.isBefore(rhs)) {
                if (ascending) -1 else 1
            } else if (lhs.isAfter(rhs)) {
                if (ascending) 1 else -1
            } else 0
        }
    }

    /**
     * Runs once per start intent on the worker thread, so calls never overlap; the intent may be
     * null, and then the sound and vibrate flags fall back to their defaults.
     */
    public override fun onHandleIntent(intent: Intent?) {
        // Quiet foreground notice on the low-importance loading channel, shown only while the
        // scheduling below runs and removed by stopForeground at the end.
        val builder = NotificationCompat.Builder(this, "channel_loading").apply {
            setSmallIcon(R.drawable.ic_stat_sync)
            setContentTitle(getString(R.string.app_name))
            setContentText(getString(R.string.scheduling_reminders))
            setContentIntent(PendingIntent.getActivity(this@AlarmService, 0, Intent(this@AlarmService, MainActivity::class.java), 0))
            setPriority(NotificationCompat.PRIORITY_MIN)
            setCategory(NotificationCompat.CATEGORY_SERVICE)
            setSound(PlaybackService.silentUri)
        }.build()
        // Uses id 2, so it never replaces the reminder notification, which always uses id 1.
        startForeground(2, builder)

        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val settings = Prefs.Settings2(this)

        // Absent extras mean no ringtone but vibration on, matching the defaults of sendAlarm.
        val ringOnLaunch = intent?.getBooleanExtra(EXTRA_SOUND, false) ?: false
        val vibrateOnLaunch = intent?.getBooleanExtra(EXTRA_VIBRATE, true) ?: true

        // Selects every row except those that are both DISMISSED and ONCE, so finished one-time
        // reminders are neither rescheduled nor written back.
        val cursor = contentResolver.query(BzzzContract.bzzzUri, null, "status is not ? or alarm is not ?", arrayOf("DISMISSED", "ONCE"), null)
        // timeWrapperList gathers future candidate fire times; the in-advance times and their
        // pending intents are kept in two parallel lists whose indices match, because both are
        // appended together.
        val timeWrapperList = ArrayList<TimeWrapper>()
        val timeWrapperListInAdvance = ArrayList<TimeWrapper>()
        val pendingIntentListInAdvance = ArrayList<PendingIntent>()
        val timeWrapperListForRepeat = ArrayList<TimeWrapper>()
        val bzzzList = ArrayList<Bzzz>()

        while (cursor?.moveToNext() ?: false) {
            val bzzz = Bzzz(cursor!!)
            // Taken once per row, so every comparison for that reminder uses the same instant.
            val now = TimeWrapper()
            when (bzzz.alarm) {
                "ONCE" -> {
                    // A one-time reminder snoozed past its own time gets the snooze time as its
                    // new date, the snooze is cleared and the row is flagged unsynced.
                    bzzz.dateBzzzSnoozed?.let { dateBzzzSnoozed ->
                        if (bzzz.dateBzzz.time.before(dateBzzzSnoozed.time)) {
                            // DateBzzz is before DateSnoozed: move DateBzzz to DateSnoozed and clean DateSnoozed
                            bzzz.dateBzzz = dateBzzzSnoozed.clone() as Calendar
                            bzzz.dateBzzzSnoozed = null
                            bzzz.synced = false
                        }
                    }

                    val dateBzzzTime = TimeWrapper(bzzz.dateBzzz)
                    val dateBzzzSnoozedTime = bzzz.dateBzzzSnoozed?.let { TimeWrapper(it) }
                            ?: TimeWrapper(Calendar.getInstance().apply { time = Date(31536000000L) })

                    // Dismissed one-time rows keep their status. Otherwise a future date means
                    // NEW, or SNOOZED if the snooze is later. A past date with a pending snooze
                    // turns only NEW into BZZZING and leaves other statuses alone. Anything else
                    // is BZZZING.
                    if (bzzz.status != "DISMISSED") {
                        if (dateBzzzTime.isAfter(now)) {
                            bzzz.status = if (dateBzzzSnoozedTime.isAfter(dateBzzzTime)) "SNOOZED" else "NEW"
                        } else if (dateBzzzSnoozedTime.isAfter(now)) {
                            if (bzzz.status == "NEW") bzzz.status = "BZZZING"
                        } else {
                            bzzz.status = "BZZZING"
                        }
                    }
                }

                "REPEAT_WEEK", "REPEAT_YEAR", "REPEAT_MONTH", "REPEAT_DAY_OF_WEEK", "REPEAT_DAY", "CUSTOM" -> {
                    val dateBzzzTime = TimeWrapper(bzzz.dateBzzz)
                    val dateBzzzSnoozedTime = bzzz.dateBzzzSnoozed?.let { TimeWrapper(it) }
                            ?: TimeWrapper(Calendar.getInstance().apply { time = Date(31536000000L) })

                    // A dismissed repeating reminder is moved to its next occurrence and reset to
                    // NEW, so dismissing one occurrence keeps the series alive.
                    if (bzzz.status == "DISMISSED") {
                        val dateBzzzWrapper = TimeWrapper(bzzz.dateBzzz, true)
                        // Next time should be greater than "now"
                        val nextDateWrapper: TimeWrapper? = if (bzzz.status != "DISMISSED" || bzzz.alarm == "ONCE") {
                            null
                        } else if (dateBzzzWrapper.isBefore(now)) {
                            bzzz.dateBzzzSnoozed = null
                            nextAlarmTime(bzzz, now)
                        } else {
                            bzzz.dateBzzzSnoozed = null
                            dateBzzzWrapper.addMillis(1L)
                            nextAlarmTime(bzzz, dateBzzzWrapper)
                        }
                        nextDateWrapper?.let {
                            bzzz.dateBzzz = it.calendar
                            bzzz.synced = false
                        }
                        bzzz.status = "NEW"
                    } else if (dateBzzzTime.isAfter(now)) {
                        bzzz.status = if (dateBzzzSnoozedTime.isAfter(dateBzzzTime)) "SNOOZED" else "NEW"
                    } else if (dateBzzzSnoozedTime.isAfter(now)) {
                        bzzz.status = "SNOOZED"
                    } else {
                        bzzz.status = "BZZZING"
                    }
                }

                else -> {
                    throw UnsupportedOperationException("no such alarm ${bzzz.status}")
                }
            }

            // Every row read is collected, changed or not, and written back in one batch after the
            // loop.
            bzzzList.add(bzzz)

            val nextAlarm = nextAlarmTime(bzzz, TimeWrapper())
            // Past times are dropped here, so a reminder already ringing contributes no wake-up
            // unless the global repeat below adds one.
            if (nextAlarm.isFuture) {
                timeWrapperList.add(nextAlarm)
            }

            // Only ringing reminders take part in the global repeat, and only when the settings
            // give a positive period; a zero period would keep the later while loop from ending.
            if (settings.repeatPeriodMillis > 0 && bzzz.status == "BZZZING") {
                // Use the later of the reminder time and the snooze time
                var dateBzzzWrapper = TimeWrapper(bzzz.dateBzzz, true)

                val dateBzzzSnoozedTime = bzzz.dateBzzzSnoozed?.let { TimeWrapper(it, true) }
                        ?: TimeWrapper(Calendar.getInstance().apply { time = Date(31536000000L) }, true)
                // Keeps the later of the reminder date and the snooze date, so a snoozed reminder
                // repeats from its snooze time.
                if (!dateBzzzWrapper.isAfter(dateBzzzSnoozedTime))
                    dateBzzzWrapper = dateBzzzSnoozedTime

                timeWrapperListForRepeat.add(dateBzzzWrapper)
            }

            val inAdvanceInterval: Long = bzzz.inAdvanceInterval ?: 0L
            // In-advance alarms are set only for reminders still in the NEW state;
            // inAdvanceInterval is in minutes, and a null or zero value disables them.
            if (inAdvanceInterval > 0L && bzzz.status == "NEW") {
                val dateBzzzWrapper = TimeWrapper(bzzz.dateBzzz, true)
                // The interval is in minutes
                dateBzzzWrapper.addMillis(-inAdvanceInterval * MINUTE_IN_MILLIS)
                // An in-advance time already past is skipped rather than fired late.
                if (dateBzzzWrapper.isFuture) {
                    timeWrapperListInAdvance.add(dateBzzzWrapper)
                    pendingIntentListInAdvance.add(AlarmInAdvanceReceiver.buildPendingIntent(this, bzzz))
                }
            }
        }

        // If there are times to repeat - get TimeWrapper to
        // get time for global repeat (from preferences)
        if (timeWrapperListForRepeat.size > 0) {
            // Sort time for all items descending
            Collections.sort(timeWrapperListForRepeat, TimeWrapperComparator(false))
            // Take the latest time for the global repeat
            val timeWrapperForRepeat = timeWrapperListForRepeat[0]
            // Calculate repetitions in future of global repeat
            var countRepeats = 0
            // If item should be repeated
            while (!timeWrapperForRepeat.isFuture) {
                // Add preferences time for repetition
                timeWrapperForRepeat.addMillis(settings.repeatPeriodMillis)
                // Increment repetitions count
                countRepeats++
            }
            // If user choose item repeat - add repeat alarm to the alarm list
            if (settings.repeatTimes != 0 && settings.repeatTimes >= countRepeats) {
                // The repeat step is added if it is within the allowed count. Example: latest
                // ringing time 10:00, period 5 min, now 10:12 gives steps 10:05, 10:10, 10:15, so
                // countRepeats is 3; repeatTimes 3 or more schedules 10:15, repeatTimes 2 does
                // not.
                timeWrapperList.add(timeWrapperForRepeat)
            } else if (settings.repeatTimes == 0) {
                // A repeatTimes of 0 means no limit, so the step is always scheduled.
                timeWrapperList.add(timeWrapperForRepeat)
            }
        }

        cursor?.close()

        // Saves the corrected statuses and dates before the BZZZING query below, which reads only
        // stored values.
        LocalService.updateBzzzs(this, null, -1, bzzzList, false, false)

        // After the ascending sort, index 0 is the earliest future time; only that one gets the
        // main alarm, and the next run schedules the one after it.
        Collections.sort(timeWrapperList, TimeWrapperComparator(true))

        if (timeWrapperList.size > 0) {
            try {
                val timeWrapper = timeWrapperList[0]
                val dateTimeMillis = timeWrapper.calendar.time.time

                // Request code 0 and the same intent give the same PendingIntent on every run, so
                // AlarmManager replaces the previous main alarm instead of adding another.
                val pendingIntent = PendingIntent.getBroadcast(this, 0, AlarmReceiver.buildIntent(this), 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    // On Android M and later, setExactAndAllowWhileIdle lets the alarm fire during
                    // Doze; older versions use setExact.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateTimeMillis, pendingIntent)
                else
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, dateTimeMillis, pendingIntent)
            } catch (e: SecurityException) {
                // A SecurityException from AlarmManager is shown to the user as a toast and logged
                // to Crashlytics; in-advance scheduling below still runs.
                val toast = Toast.makeText(this, R.string.error_too_many_reminders_on_phone, Toast.LENGTH_LONG)
                toast.show()
                Crashlytics.logException(Exception(getString(R.string.error_too_many_reminders_on_phone)))
            }

            // In-advance alarms are set only when a main alarm exists, and only for those at least
            // a minute before it. Example: main alarm 09:00 and in-advance time 08:30 gives 08:29,
            // which is earlier, so it is set.
            for (i in timeWrapperListInAdvance.indices) {
                val notifyInAdvanceTimeWrapper = TimeWrapper(timeWrapperListInAdvance[i]).apply { addMillis(-MINUTE_IN_MILLIS) }
                if (notifyInAdvanceTimeWrapper.isBefore(timeWrapperList[0]))
                    try {
                        // Uses the inexact set, so these alarms may be delayed by the system,
                        // unlike the main alarm.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, timeWrapperListInAdvance[i].calendar.time.time, pendingIntentListInAdvance[i])
                    } catch (e: Exception) {
                        Toast.makeText(this, R.string.error_too_many_reminders_on_phone, Toast.LENGTH_LONG).show()
                        Crashlytics.logException(Exception(getString(R.string.error_too_many_reminders_on_phone)))
                    }
            }
        }

        // Ordered by date_bzzz, so the last element is the most recent ringing reminder and
        // supplies the notification's timestamp.
        val cursorAlarm = contentResolver.query(BzzzContract.bzzzUri, null, "status=?", arrayOf("BZZZING"), "date_bzzz")
        val bzzzListNow = ArrayList<Bzzz>()

        // If cursor is not null and there are elements in it
        while (cursorAlarm?.moveToNext() ?: false) {
            // Add them to list
            bzzzListNow.add(Bzzz(cursorAlarm!!))
        }
        cursorAlarm?.close()

        // With nothing ringing, the reminder notification is removed and playback is told to stop.
        if (bzzzListNow.isEmpty()) {
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.cancel(1)
            PlaybackService.requestStop(this)
        } else {
            // Track the max color priority item.
            var maxColorPriority = 0
            for (bzzz in bzzzListNow) {
                var color = 0
                try {
                    // A missing or non-numeric color id counts as color 0.
                    color = Integer.parseInt(bzzz.colorId)
                } catch (ignored: Exception) {
                }
                if (settings.getNotificationSound(color) != PlaybackService.silentUri.toString())
                    // Colors with a non-silent sound get 10 added, so any colored sound outranks
                    // every silent color.
                    color += 10
                if (color > maxColorPriority)
                    maxColorPriority = color
            }
            // The modulo removes that bonus again to get the chosen color id. Example: silent
            // color 3 and sounding color 2 give 3 and 12; the max is 12 and the id is 2. This
            // works only for ids 0 to 9.
            maxColorPriority %= 10

            // A ringtone is used only when the intent asked for sound and the chosen color has a
            // sound set; otherwise PlaybackService only vibrates.
            val ringtoneUri: Uri? = if (ringOnLaunch && settings.getNotificationSound(maxColorPriority) != null)
                Uri.parse(settings.getNotificationSound(maxColorPriority))
            else null

            val settings1 = Prefs.Settings2(this)

            val lastBzzz = bzzzListNow[bzzzListNow.size - 1]

            // Mute and unmute differ only by an extra, which does not count when PendingIntents
            // are matched, so the request codes -1 and -2 keep them separate.
            val pendingMuteIntent = PendingIntent.getActivity(this, -1, Intent(this, MainActivatedActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("com.cytatro.EXTRA_MUTE", true)
            }, PendingIntent.FLAG_UPDATE_CURRENT)
            val pendingUnmuteIntent = PendingIntent.getActivity(this, -2, Intent(this, MainActivatedActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("com.cytatro.EXTRA_MUTE", false)
            }, PendingIntent.FLAG_UPDATE_CURRENT)

            // Swiping the notification away sends STOP to PlaybackService, ending ringing and
            // vibration.
            val pendingDeleteIntent = PendingIntent.getService(this, -1, Intent(this, PlaybackService::class.java).apply { action = "com.cytatro.pro.action.STOP" }, PendingIntent.FLAG_UPDATE_CURRENT)

            // One ringing reminder shows its own title; several show a plural count such as "3 new
            // notifications".
            val title = if (bzzzListNow.size == 1) Bzzz.getBZTitle(this, bzzzListNow[0])
                        else resources.getQuantityString(R.plurals.x_new_notifications, bzzzListNow.size, String.format("%d", bzzzListNow.size))

            val subText = getString(R.string.tap_to_dismiss)

            val timeWrapper = TimeWrapper(lastBzzz.dateBzzz)
            val notificationLedColor = settings1.notificationLedColor

            // The channel is created silent in createNotificationChannels, so sound comes only
            // from PlaybackService.
            val notificationBuilder = NotificationCompat.Builder(this, "channel_active2").apply {
                setSmallIcon(R.drawable.ic_stat_launcher)
                setContentTitle(title)
                setContentText(subText)

                if (ringOnLaunch)
                    // On versions without channels, the silent uri keeps the notification itself
                    // from playing a sound while PlaybackService rings.
                    setSound(PlaybackService.silentUri)
                setWhen(timeWrapper.calendar.time.time)
                // The LED setting can be the default-lights flag, the value -7, which gives black
                // with zero on and off times, or a color that blinks 200 ms on and 500 ms off.
                if (notificationLedColor == NotificationCompat.DEFAULT_LIGHTS) {
                    setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                } else if (notificationLedColor != -7) {
                    setLights(notificationLedColor, 200, 500)
                } else {
                    setLights(Color.BLACK, 0, 0)
                }
                setContentIntent(pendingMuteIntent)
                if (pendingDeleteIntent != null) setDeleteIntent(pendingDeleteIntent)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setCategory(NotificationCompat.CATEGORY_REMINDER)
                // The count badge equals the number of ringing reminders.
                setNumber(bzzzListNow.size)

                // One line with time and title for each reminder
                val inboxStyle = NotificationCompat.InboxStyle()
                inboxStyle.setBigContentTitle(title)
                inboxStyle.setSummaryText(subText)
                for (item in bzzzListNow) {
                    val itemTime = TimeWrapper(item.dateBzzz)
                    val itemTitle = Bzzz.getBZTitle(this@AlarmService, item)
                    val line: Spanned = Html.fromHtml("<b>" + itemTime.formatCustomTime(this@AlarmService) + "</b>" + " " + itemTitle)
                    inboxStyle.addLine(line)
                }
                setStyle(inboxStyle)

                // Both snooze actions cover all ringing reminders at once; the two settings give
                // the two snooze lengths.
                val snoozePendingIntent = NotificationSnoozeReceiver.buildPendingIntent(this@AlarmService, bzzzListNow, settings1.snoozeMinMinutes, !settings1.isProVersion)
                val snooze60PendingIntent = NotificationSnoozeReceiver.buildPendingIntent(this@AlarmService, bzzzListNow, settings1.snooze60Minutes, !settings1.isProVersion)
                // Do actions
                if (bzzzListNow.size == 1) {
                    // Complete is offered only for a single reminder, since it targets one row.
                    addAction(0, getString(R.string.complete), NotificationCompleteReceiver.buildPendingIntent(this@AlarmService, bzzzListNow[0], !settings1.isProVersion))
                }

                var snoozeTitle1 = getString(R.string.snooze_to_x_min_short, settings1.snoozeMinMinutes.toString())
                // Snooze labels use the largest whole unit. Example: 2880 minutes shows "+2 days",
                // 120 shows "+2 hours", 90 stays in minutes. A value of 0 passes the day check and
                // shows "+0 days".
                if (settings1.snoozeMinMinutes % 1440 == 0) {
                    val dayCount = settings1.snoozeMinMinutes / 1440
                    snoozeTitle1 = "+" + resources.getQuantityString(R.plurals.x_days, dayCount, dayCount)
                } else if (settings1.snoozeMinMinutes % 60 == 0) {
                    val hourCount = settings1.snoozeMinMinutes / 60
                    snoozeTitle1 = "+" + resources.getQuantityString(R.plurals.x_hours, hourCount, hourCount)
                }
                var snoozeTitle2 = getString(R.string.snooze_to_x_min_short, settings1.snooze60Minutes.toString())
                if (settings1.snooze60Minutes % 1440 == 0) {
                    val dayCount = settings1.snooze60Minutes / 1440
                    snoozeTitle2 = "+" + resources.getQuantityString(R.plurals.x_days, dayCount, dayCount)
                } else if (settings1.snooze60Minutes % 60 == 0) {
                    val hourCount = settings1.snooze60Minutes / 60
                    snoozeTitle2 = "+" + resources.getQuantityString(R.plurals.x_hours, hourCount, hourCount)
                }

                // Snooze actions are added after Complete, so with one reminder the order is
                // Complete, short snooze, long snooze.
                addAction(0, snoozeTitle1, snoozePendingIntent)
                addAction(0, snoozeTitle2, snooze60PendingIntent)

                // Wearable
                val wearableExtender = NotificationCompat.WearableExtender()
                // Complete action only for a single reminder.
                if (bzzzListNow.size == 1) {
                    val completeWearIntent = NotificationCompleteReceiver.buildPendingIntent(this@AlarmService, bzzzListNow[0], false)
                    wearableExtender.addAction(NotificationCompat.Action.Builder(R.drawable.ic_wear_done, getString(R.string.complete), completeWearIntent).build())
                }

                val snoozeWearTitle1 = getString(R.string.snooze_to_x_min, String.format("%d", settings1.snoozeMinMinutes))
                wearableExtender.addAction(NotificationCompat.Action.Builder(
                        R.drawable.ic_wear_snooze_1, snoozeWearTitle1, snoozePendingIntent).build())

                val snoozeWearTitle2 = getString(R.string.snooze_to_x_min, String.format("%d", settings1.snooze60Minutes))
                wearableExtender.addAction(NotificationCompat.Action.Builder(
                        R.drawable.ic_wear_snooze_2, snoozeWearTitle2, snooze60PendingIntent).build())

                extend(wearableExtender)

                // From Android Q, the ringing screen is shown through a full-screen intent instead
                // of a direct activity start.
                if (settings1.prefs.getBoolean("need_show_bzzzing_screen", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setFullScreenIntent(pendingUnmuteIntent, true)
                }
            }

            val notif = notificationBuilder.build()

            // During a call (off-hook), the ringtone and aggressive mode are suppressed but
            // vibration is still requested.
            if (telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK)
                PlaybackService.start(this, null, vibrateOnLaunch, false)
            else
                PlaybackService.start(this, ringtoneUri, vibrateOnLaunch,
                        ringOnLaunch && settings.isAggressiveReminder)

            val notificationManager = NotificationManagerCompat.from(this)
            // Id 1 is the same id cancelled above when nothing rings, so each run replaces the
            // previous reminder notification.
            notificationManager.notify(1, notif)

            // Run bzzzing activity if it is enabled by user
            if (settings.prefs.getBoolean("need_show_bzzzing_screen", false) && vibrateOnLaunch && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // A wake lock is taken for up to 60 seconds so the screen can come on for the
                // activity; it is not acquired again if already held.
                MainActivatedActivity.acquireWakeLock(applicationContext)?.apply { if (!isHeld) acquire(60000L) }
                applicationContext.startActivity(Intent(applicationContext, MainActivatedActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("com.cytatro.EXTRA_MUTE", false)
                })
            }
        }

        // Update the permanent notification and the widgets.
        PermanentNotificationService.enqueueUpdate(this, 0)
        // Widgets and the permanent notification are refreshed on every run, including runs where
        // nothing rings.
        LineWidgetService.enqueueUpdate(this, 0)
        BDayCountdownService.start(this)
        ListWidgetService.enqueueUpdate(this)
        CalendarWidgetService.enqueueUpdate(this, 0, -1)

        // Run auto-archive.
        val archiveIntent = Intent("com.cytatro.pro.action_archive")
        // The archive broadcast names its receiver explicitly and includes stopped packages, so it
        // is delivered even if the app was force-stopped.
        archiveIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        archiveIntent.setComponent(ComponentName(this, ArchiveReceiver::class.java))
        sendBroadcast(archiveIntent)

        // Send broadcast about rescheduling.
        sendBroadcast(Intent(ACTION_RESCHEDULED))

        // Removes the loading notice with id 2; the reminder notification with id 1 stays.
        stopForeground(true)

        // Release the wake lock held for a wakeful intent
        if (intent != null) WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }

    init {
        // Redeliver the intent if the process is killed
        setIntentRedelivery(true)
    }

    companion object {
        /**
         * Passed to the IntentService constructor, where it names the worker thread.
         */
        val TAG = AlarmService::class.java.simpleName

        const val ACTION_RESCHEDULED = "com.cytatro.pro.action_rescheduled"
        const val EXTRA_SOUND = "extra_sound"
        const val EXTRA_VIBRATE = "extra_vibrate"

        /**
         * Creates the notification channels the app posts to (Android O and later). Ringing and
         * vibrating are PlaybackService's, so the reminder channel itself is silent.
         */
        fun createNotificationChannels(context: Context) {
            // Channels exist only from Android O; older versions need no setup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel ids must match the strings given to the notification builders in this
            // file; creating an existing channel again does not reset sound or vibration the user
            // has changed.
            notificationManager.createNotificationChannel(NotificationChannel("channel_loading",
                    context.getString(R.string.channel_loading), NotificationManager.IMPORTANCE_MIN))
            notificationManager.createNotificationChannel(NotificationChannel("channel_active2",
                    context.getString(R.string.channel_active), NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
            })
            notificationManager.createNotificationChannel(NotificationChannel("channel_in_advance",
                    context.getString(R.string.advance_reminder), NotificationManager.IMPORTANCE_DEFAULT))
            notificationManager.createNotificationChannel(NotificationChannel("channel_permanent",
                    context.getString(R.string.channel_permanent), NotificationManager.IMPORTANCE_LOW))
        }

        /** Runs [service] in the foreground under the quiet "loading" notice (id 2) while it works. */
        fun startLoadingForeground(service: Service) {
            // Uses the same id 2 and channel as onHandleIntent, so both share one loading notice.
            service.startForeground(2, NotificationCompat.Builder(service, "channel_loading")
                    .setSmallIcon(R.drawable.ic_stat_sync)
                    .setContentTitle(service.getString(R.string.app_name))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build())
        }

        /**
         * Broadcasts an Intent to ring and vibrate the device.
         *
         * @param context
         * @param ring Play a ringtone
         * @param vibrate Vibrate the device
         */
        fun sendAlarm(context: Context, ring: Boolean = false, vibrate: Boolean = true) {
            // Both flags go through AlarmReceiver.buildIntent; vibrate alone sends sound false and
            // vibrate true; every other case, including ring without vibrate, sends both extras
            // false.
            if (ring && vibrate) {
                context.sendBroadcast(AlarmReceiver.buildIntent(context))
            } else if (vibrate) {
                val alarmIntent = Intent("com.cytatro.pro.action_alarm")
                // The broadcast names AlarmReceiver explicitly and includes stopped packages, so
                // it reaches the receiver even after a force stop.
                alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .setComponent(ComponentName(context, AlarmReceiver::class.java))
                        .putExtra(EXTRA_SOUND, false).putExtra(EXTRA_VIBRATE, true)
                context.sendBroadcast(alarmIntent)
            } else {
                val alarmIntent = Intent("com.cytatro.pro.action_alarm")
                alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .setComponent(ComponentName(context, AlarmReceiver::class.java))
                        .putExtra(EXTRA_SOUND, false).putExtra(EXTRA_VIBRATE, false)
                context.sendBroadcast(alarmIntent)
            }
        }

        /**
         * Counts the next notification time.
         *
         * @param bzzz next bzzzing is calculated for this Bzzz
         * @param now  calculations will be made starting from this time
         * @return next time for reminder bzzzing
         */
        fun nextAlarmTime(bzzz: Bzzz, now: TimeWrapper): TimeWrapper {
            // Both wrappers are built with the same second argument, and a missing snooze date is
            // replaced by the fixed fallback instant so comparisons stay null-free.
            val dateBzzzWrapper = TimeWrapper(bzzz.dateBzzz, true)
            val dateSnoozeWrapper = bzzz.dateBzzzSnoozed?.let { TimeWrapper(it, true) }
                    ?: TimeWrapper(Calendar.getInstance().apply { time = Date(31536000000L) }, true)

            when (bzzz.alarm) {
                "ONCE" -> return if (!dateBzzzWrapper.isAfter(dateSnoozeWrapper)) dateSnoozeWrapper else dateBzzzWrapper

                "REPEAT_DAY" -> {
                    // For repeating types, a snooze still after now wins; otherwise the next
                    // occurrence is derived from the stored date.
                    if (!dateSnoozeWrapper.isAfter(now)) {
                        val nextTime = TimeWrapper(bzzz.dateBzzz, true)
                        if (nextTime.isBefore(now)) {
                            val period = now.calendar.time.time - bzzz.dateBzzz.time.time
                            // Skips whole periods past now. Example: date Monday 08:00 and now
                            // Wednesday 10:00 gives 2 days 2 hours; 2 plus 1 days gives Thursday
                            // 08:00. With now Wednesday 07:00, 1 plus 1 gives Wednesday 08:00.
                            nextTime.addMillis((period / DAY_IN_MILLIS + 1) * DAY_IN_MILLIS)
                        }
                        return nextTime
                    }
                    return dateSnoozeWrapper
                }

                "REPEAT_WEEK" -> {
                    if (!dateSnoozeWrapper.isAfter(now)) {
                        val nextTime = TimeWrapper(bzzz.dateBzzz, true)
                        if (nextTime.isBefore(now)) {
                            val period = now.calendar.time.time - bzzz.dateBzzz.time.time
                            // Same method in whole weeks: a date 10 days before now gives 1 plus
                            // 1, so two weeks are added, landing 4 days after now.
                            nextTime.addMillis((period / WEEK_IN_MILLIS + 1) * WEEK_IN_MILLIS)
                        }
                        return nextTime
                    }
                    return dateSnoozeWrapper
                }

                "REPEAT_DAY_OF_WEEK" -> {
                    if (!dateSnoozeWrapper.isAfter(now)) {
                        val nextTime = TimeWrapper(bzzz.dateBzzz, true)
                        if (nextTime.isBefore(now)) {
                            val gson = GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                    .setPrettyPrinting()
                                    .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                                    .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                                    .create()
                            // The checked weekdays are stored as JSON in extraDaysOfWeek and read
                            // with the same Calendar adapters used elsewhere for dates.
                            val daysOfWeekHolder = gson.fromJson(bzzz.extraDaysOfWeek, DaysOfWeekHolder::class.java)
                            val shiftPos: Int = nextTime.dayOfWeek
                            // The checked positions are rotated by the reminder's own weekday, so
                            // each index counts days from that weekday.
                            val checkedFromBzzzDay = DaysOfWeekHolder.rotateWeek(daysOfWeekHolder.getCheckedPositions(0), shiftPos)
                            if (DaysOfWeekHolder.indexOfFirstChecked(checkedFromBzzzDay) >= 0) {
                                var dayOffset: Long = DaysOfWeekHolder.indexOfFirstChecked(checkedFromBzzzDay).toLong()
                                // An offset of 0 means the reminder's own weekday is checked; the
                                // search then starts a day later and adds 1, so the result is a
                                // different day.
                                if (dayOffset == 0L) {
                                    val checkedFromNextDay = DaysOfWeekHolder.rotateWeek(checkedFromBzzzDay, 1)
                                    dayOffset = DaysOfWeekHolder.indexOfFirstChecked(checkedFromNextDay) + 1L
                                }
                                nextTime.addMillis(dayOffset * DAY_IN_MILLIS)
                            } else {
                                // A day-of-week reminder with no checked day has no next time, so
                                // it throws.
                                throw UnsupportedOperationException("at least one day of week must be checked")
                            }
                        }
                        return nextTime
                    }
                    return dateSnoozeWrapper
                }

                "REPEAT_MONTH" -> {
                    if (!dateSnoozeWrapper.isAfter(now)) {
                        val nextTime = TimeWrapper(bzzz.dateBzzz, true)
                        if (nextTime.isBefore(now)) {
                            // Find the first count of months after which the reminder date is past "now"
                            for (months in 0 until Int.MAX_VALUE) {
                                // Each candidate adds months to the original date, not to the
                                // previous candidate, so month lengths never add up across steps;
                                // the first candidate after now is returned.
                                val shifted = TimeWrapper(bzzz.dateBzzz, true)
                                shifted.addMonths(months + 1)
                                if (shifted.calendar.time.after(now.calendar.time)) {
                                    nextTime.addMonths(months + 1)
                                    return nextTime
                                }
                            }
                            throw UnsupportedOperationException("something wrong with timestamps")
                        }
                        return nextTime
                    }
                    return dateSnoozeWrapper
                }

                "REPEAT_YEAR" -> {
                    if (!dateSnoozeWrapper.isAfter(now)) {
                        val nextTime = TimeWrapper(bzzz.dateBzzz, true)
                        if (nextTime.isBefore(now)) {
                            // Find the first count of years after which the reminder date is past "now"
                            for (years in 0 until Int.MAX_VALUE) {
                                // Same search in years, again measured from the original date each
                                // time.
                                val shifted = TimeWrapper(bzzz.dateBzzz, true)
                                shifted.addYears(years + 1)
                                if (shifted.calendar.time.after(now.calendar.time)) {
                                    nextTime.addYears(years + 1)
                                    return nextTime
                                }
                            }
                            throw UnsupportedOperationException("something wrong with timestamps")
                        }
                        return nextTime
                    }
                    return dateSnoozeWrapper
                }

                "CUSTOM" -> {
                    if (!dateSnoozeWrapper.isAfter(now)) {
                        val nextTime = TimeWrapper(bzzz.dateBzzz, true)
                        val interval = bzzz.extraAlarmInterval ?: 0
                        // extraAlarmInterval is in minutes; a null or zero interval returns the
                        // stored date even when it is past.
                        if (nextTime.isBefore(now) && interval > 0) {
                            val period = now.calendar.timeInMillis - bzzz.dateBzzz.timeInMillis
                            // Example: date 08:00, interval 90 min, now 11:00 gives a 180-minute
                            // gap; 180 divided by 90 is 2, plus 1 is 3 intervals, so the result is
                            // 12:30.
                            nextTime.addMillis((period / (interval * MINUTE_IN_MILLIS) + 1) * interval * MINUTE_IN_MILLIS)
                        }
                        return nextTime
                    }
                    return dateSnoozeWrapper
                }

                else -> {}
            }

            // Unknown alarm types fall through the when and throw, which also aborts the
            // scheduling loop that called this.
            throw UnsupportedOperationException("no such alarm type ${bzzz.alarm}")
        }
    }

}
