/*
 * Drives the reminder alarm path end to end under Robolectric. Rows are saved through
 * LocalService, receivers are called or broadcast to, and AlarmTestSupport.drain runs the services
 * they start until none remain. Assertions read the stored rows, the shadow AlarmManager's
 * scheduled alarms, the shadow NotificationManager's notifications and the intents those
 * notifications carry. The ringing notification has id 1; its first action completes the reminder
 * and its second snoozes it. The boot test installs a synchronous WorkManager delegate, and the
 * @After method removes it so it can't reach later tests.
 */
package com.cytatro.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.date.Prefs
import com.cytatro.pro.R
import com.cytatro.receiver.AlarmInAdvanceReceiver
import com.cytatro.receiver.AlarmReceiver
import com.cytatro.receiver.BootReceiver
import com.cytatro.service.AlarmTestSupport.alarms
import com.cytatro.service.AlarmTestSupport.app
import com.cytatro.service.AlarmTestSupport.bzzz
import com.cytatro.service.AlarmTestSupport.drain
import com.cytatro.service.AlarmTestSupport.rows
import com.cytatro.service.AlarmTestSupport.save
import com.cytatro.ux.MainActivatedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AlarmFlowTest {

    /**
     * A getter, so each read takes the shadow of the current test's application.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The main alarm's PendingIntent targets AlarmReceiver; in-advance alarms target
     * AlarmInAdvanceReceiver instead.
     */
    private fun isMain(alarm: ShadowAlarmManager.ScheduledAlarm) =
            shadowOf(alarm.operation).savedIntent.component?.className == AlarmReceiver::class.java.name

    /**
     * single fails on zero or several matches, so each caller also checks that exactly one
     * reminder time is armed.
     */
    private fun mainAlarm() = alarms.scheduledAlarms.single(::isMain)

    @After
    fun dropWorkManager() = WorkManagerImpl.setDelegate(null)

    /** A due reminder rung through AlarmReceiver; returns the ringing notification. */
    private fun ring(): Notification {
        Prefs.Settings2(app).prefs.edit().putBoolean("need_show_bzzzing_screen", true).apply()
        AlarmReceiver().onReceive(app, AlarmReceiver.buildIntent(app))
        drain()
        return notifications.getNotification(1)
    }

    @Test
    fun savingTwoRemindersSchedulesTheEarlier() {
        val later = bzzz("Call mum", 120)
        val sooner = bzzz("Buy milk", 60)
        // The later reminder is passed first. The rows keep that order by _id, while the alarm
        // goes to the one due sooner, 60 minutes from now rather than 120.
        LocalService.updateBzzzs(app, null, -1, listOf(later, sooner))
        drain()
        assertEquals(listOf("Call mum", "Buy milk"), rows().map { it.description })
        // bzzz zeroes seconds and milliseconds, so the trigger time can be compared exactly.
        assertEquals(sooner.dateBzzz.timeInMillis, mainAlarm().triggerAtTime)
    }

    @Test
    fun dueReminderRingsAndOpensTheRingingScreen() {
        // One minute in the past, so the reminder is already due when AlarmReceiver fires.
        save(bzzz("Buy milk", -1))
        Prefs.Settings2(app).prefs.edit().putBoolean("need_show_bzzzing_screen", true).apply()
        AlarmReceiver().onReceive(app, AlarmReceiver.buildIntent(app))
        // drain returns the service starts it didn't run itself; here that is the PLAY request
        // carrying the sound URI.
        val started = drain()
        assertEquals("BZZZING", rows().single().status)
        val notification = notifications.getNotification(1)
        assertEquals("Buy milk", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(started.any { it.action == "com.cytatro.pro.action.PLAY" && it.hasExtra("com.cytatro.EXTRA_URI") })
        val screen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(MainActivatedActivity::class.java.name, screen.component?.className)
        // The extra defaults to true here, so a missing extra would fail: the full-screen screen
        // opens with sound.
        assertEquals(false, screen.getBooleanExtra("com.cytatro.EXTRA_MUTE", true))
        // tapping the notification opens the screen muted
        assertEquals(true, shadowOf(notification.contentIntent).savedIntent.getBooleanExtra("com.cytatro.EXTRA_MUTE", false))
        val activity = Robolectric.buildActivity(MainActivatedActivity::class.java, screen).setup().get()
        // settle waits for the view model's background task and then idles the looper, so the rows
        // are bound before the list is read. Each row's tag is the reminder's id.
        AlarmTestSupport.settle(activity)
        val row = activity.getBinding().linearLayout.getChildAt(0)
        assertEquals(rows().single().id, row.tag)
        assertEquals("Buy milk", row.findViewById<TextView>(R.id.text3).text.toString())
    }

    @Test
    fun twoRemindersDueTogetherRingAsOneAndDoneMovesTheDailyOne() {
        // save returns rows in _id order, so index 0 is the daily reminder.
        val daily = save(bzzz("Take pills", -1, "REPEAT_DAY"), bzzz("Water plants", -1))[0]
        Prefs.Settings2(app).prefs.edit().putBoolean("need_show_bzzzing_screen", true).apply()
        AlarmReceiver().onReceive(app, AlarmReceiver.buildIntent(app))
        val started = drain()
        val notification = notifications.getNotification(1)
        // Two reminders due at once share one notification whose title counts them.
        assertEquals("2 new notifications", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(started.any { it.action == "com.cytatro.pro.action.PLAY" })
        val activity = Robolectric.buildActivity(MainActivatedActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent).setup().get()
        AlarmTestSupport.settle(activity)
        val list = activity.getBinding().linearLayout
        // Only the first childCount - 1 children are read as reminder rows; the last child is left
        // out.
        assertEquals(listOf("Take pills", "Water plants"), (0 until list.childCount - 1).map { list.getChildAt(it).findViewById<TextView>(R.id.text3).text.toString() })
        // text4 in the first row marks the daily reminder done, and the assertions below show it
        // moving one day on.
        list.getChildAt(0).findViewById<View>(R.id.text4).performClick()
        AlarmTestSupport.settle(activity)
        drain()
        val moved = rows()[0]
        assertEquals("NEW", moved.status)
        // For example, a reminder due at time T is moved to T plus 86,400,000 ms, with its status
        // back to NEW.
        assertEquals(daily.dateBzzz.timeInMillis + TimeUnit.DAYS.toMillis(1), moved.dateBzzz.timeInMillis)
    }

    @Test
    fun completeDismissesAOneTimeReminder() {
        save(bzzz("Buy milk", -1))
        val complete = ring().actions[0]
        complete.actionIntent.send()
        drain()
        assertEquals("DISMISSED", rows().single().status)
        // Completing a one-time reminder also removes the ringing notification.
        assertNull(notifications.getNotification(1))
    }

    @Test
    fun completedDailyReminderMovesToTomorrow() {
        val daily = save(bzzz("Stretch", -1, "REPEAT_DAY")).single()
        ring().actions[0].actionIntent.send()
        drain()
        val moved = rows().single()
        assertEquals("NEW", moved.status)
        assertEquals(daily.dateBzzz.timeInMillis + TimeUnit.DAYS.toMillis(1), moved.dateBzzz.timeInMillis)
    }

    @Test
    fun snoozeMovesTheReminderItsMinutesOn() {
        save(bzzz("Buy milk", -1))
        val snooze = ring().actions[1]
        val before = Calendar.getInstance().timeInMillis
        snooze.actionIntent.send()
        drain()
        // the reschedule makes the later snooze time the reminder's time
        val moved = rows().single()
        assertEquals("NEW", moved.status)
        // The snooze time drops seconds, so the stored time is up to a minute short of before plus
        // the setting. With a setting of 10 and before at 30 s past a minute, the difference is 9
        // min 30 s; adding 60 s gives 10 min 30 s, which truncates to 10.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(moved.dateBzzz.timeInMillis - before + 60000) // seconds dropped
        assertEquals(Prefs.Settings2(app).snoozeMinMinutes.toLong(), minutes)
        assertEquals(moved.dateBzzz.timeInMillis, mainAlarm().triggerAtTime)
    }

    @Test
    fun playbackStopsAfterAVibrationAloneAndAfterAPingThatStartedIt() {
        // start() makes the app request the service; the intent it actually started is then built
        // into the service, which runs one onStartCommand.
        fun run(start: () -> Unit): PlaybackService {
            start()
            return Robolectric.buildService(PlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        }
        // a call in progress: vibration only, not insistent
        val vibrating = run { PlaybackService.start(app, null, true, false) }
        // Three seconds of looper time let the vibration-only run finish and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertTrue(shadowOf(vibrating).isStoppedBySelf)
        // A ping stops itself within its first start command, with no idling needed.
        assertTrue(shadowOf(run { PlaybackService.ping(app) }).isStoppedBySelf)
    }

    @Test
    fun inAdvanceAlarmNotifiesEarly() {
        // inAdvanceInterval counts minutes: 30 before a reminder due in 120 minutes puts the early
        // alarm 90 minutes from now.
        save(bzzz("Dentist", 120).apply { inAdvanceInterval = 30L })
        // sendAlarm starts AlarmService, and drain runs it, which arms both the main alarm and the
        // early one.
        AlarmService.sendAlarm(app)
        drain()
        val early = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == AlarmInAdvanceReceiver::class.java.name }
        assertEquals(rows().single().dateBzzz.timeInMillis - TimeUnit.MINUTES.toMillis(30), early.triggerAtTime)
        early.operation!!.send()
        drain()
        // The early notice is posted under AlarmInAdvanceService.TAG with the row's id as its
        // notification id.
        val notice = notifications.getNotification(AlarmInAdvanceService.TAG, rows().single().id!!.toInt())
        assertEquals("Dentist", notice.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun inAdvanceNoticeIsDroppedForAReminderDoneMeanwhile() {
        val row = save(bzzz("Dentist", 120).apply { inAdvanceInterval = 30L }).single()
        // The pending intent is built while the row is still open; the row is dismissed before it
        // is sent, so the service finds it done and posts nothing.
        val pending = AlarmInAdvanceReceiver.buildPendingIntent(app, row)
        save(row.apply { status = "DISMISSED" })
        pending.send()
        drain()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun bootReschedulesThroughItsDelayedWorker() {
        // Both executors run tasks inline, so enqueued work is recorded before the next line, and
        // the delegate becomes what WorkManager.getInstance returns.
        val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        save(bzzz("Buy milk", 60))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        drain()
        // The broadcast alone arms no main alarm; rescheduling waits for the worker.
        assertTrue(alarms.scheduledAlarms.none(::isMain))
        val work = WorkManager.getInstance(app).getWorkInfosByTag(BootReceiver.BootWorker::class.java.name).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // the two-minute delay is WorkManager's to keep: the worker is run as it would be then
        WorkManagerImpl.getInstance(app).startWork(StartStopToken(WorkGenerationalId(work.id.toString(), 0)))
        drain()
        assertEquals(rows().single().dateBzzz.timeInMillis, mainAlarm().triggerAtTime)
    }

    @Test
    fun archiveDeletesCompletedRemindersOlderThanTheSetting() {
        // With 7 days set, the dismissed row 10 days old (1440 minutes a day) is deleted and the
        // one 2 days old is kept. The snoozed row is kept even though its first date is old.
        Prefs.Settings2(app).setAutoDeleteDays(7)
        save(bzzz("Old done", -10 * 1440).apply { status = "DISMISSED" },
                bzzz("Recent done", -2 * 1440).apply { status = "DISMISSED" },
                bzzz("Old open", -10 * 1440).apply { status = "SNOOZED"; dateBzzzSnoozed = bzzz("", 60).dateBzzz })
        AlarmService.sendAlarm(app)
        drain()
        assertEquals(listOf("Recent done", "Old open"), rows().map { it.description })
    }

    @Test
    fun archiveKeepsEverythingWhenAutoDeleteIsOff() {
        // 0 switches deletion off, so even a dismissed row 100 days old is kept.
        Prefs.Settings2(app).setAutoDeleteDays(0)
        save(bzzz("Old done", -100 * 1440).apply { status = "DISMISSED" })
        AlarmService.sendAlarm(app)
        drain()
        assertEquals(1, rows().size)
    }
}
