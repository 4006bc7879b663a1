/*
 * Each test stores one reminder, rings it through AlarmService.sendAlarm, drains the work, then
 * opens MainActivatedActivity and lets it settle. The first child of the binding's linear layout
 * is the row for that reminder. The tests check the done and snooze buttons, swiping the mute
 * card, and closing, by reading stored statuses, started services, notifications and broadcasts.
 */
package com.cytatro.ux

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.service.AlarmTestSupport.app
import com.cytatro.service.AlarmTestSupport.bzzz
import com.cytatro.service.AlarmTestSupport.drain
import com.cytatro.service.AlarmTestSupport.rows
import com.cytatro.service.AlarmTestSupport.save
import com.cytatro.service.AlarmTestSupport.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivatedActivityTest {

    /** A reminder rung, and the ringing screen opened on it. */
    private fun open(muted: Boolean = false): MainActivatedActivity {
        save(bzzz("Buy milk", -1))
        // The alarm is rung and its work drained before the screen opens, so the screen starts on
        // a reminder that is already ringing.
        AlarmService.sendAlarm(app, true, true)
        drain()
        // "com.cytatro.EXTRA_MUTE" passes the muted flag to the screen.
        val intent = Intent(app, MainActivatedActivity::class.java).putExtra("com.cytatro.EXTRA_MUTE", muted)
        return Robolectric.buildActivity(MainActivatedActivity::class.java, intent).setup().get().also { settle(it) }
    }

    private fun MainActivatedActivity.row(): View = getBinding().linearLayout.getChildAt(0)

    @Test
    fun doneCompletesTheReminderAndClosesTheScreen() {
        val activity = open()
        activity.row().findViewById<View>(R.id.text4).performClick()
        settle(activity)
        assertEquals("DISMISSED", rows().single().status)
        // The clock is moved forward two seconds before isFinishing is read, so a close posted
        // with a delay has time to run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun snoozeOptionMovesTheReminder() {
        val activity = open()
        activity.row().findViewById<View>(R.id.text5).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The snooze choices appear in a DialogFragment tagged "0".
        val dialog = (activity.supportFragmentManager.findFragmentByTag("0") as DialogFragment).dialog as AlertDialog
        val before = Calendar.getInstance().timeInMillis
        // List position 1 is the entry that the assertion below expects to snooze by 30 minutes.
        dialog.listView.performItemClick(null, 1, 1)
        settle(activity)
        val snoozed = rows().single()
        assertEquals("SNOOZED", snoozed.status)
        // Adding a minute before truncating to whole minutes absorbs the test's own elapsed time.
        // For example, 29.5 minutes after "before" plus 1 minute gives 30.5, which truncates to
        // 30.
        assertEquals(30L, TimeUnit.MILLISECONDS.toMinutes(snoozed.dateBzzzSnoozed!!.timeInMillis - before + 60000))
    }

    @Test
    fun swipingTheMuteCardStopsTheRinging() {
        val activity = open()
        // Moving the pager to page 0 stands for swiping the mute card away.
        activity.getBinding().mutePager.currentItem = 0
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // Drains every recorded started service, looking for one with the STOP action.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == "com.cytatro.pro.action.STOP" })
        // Notification 1 must have been cancelled.
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1))
        assertEquals(View.GONE, activity.getBinding().muteCard.visibility)
        assertEquals(View.VISIBLE, activity.getBinding().closeButton.visibility)
    }

    @Test
    fun closeFinishesAndReschedules() {
        val activity = open(muted = true)
        activity.getBinding().closeButton.performClick()
        assertTrue(activity.isFinishing)
        // The most recent broadcast must carry the alarm action, which is how the reschedule is
        // observed.
        assertTrue(shadowOf(app).broadcastIntents.last().action == "com.cytatro.pro.action_alarm")
    }
}
