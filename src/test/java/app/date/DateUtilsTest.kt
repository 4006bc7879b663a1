/*
 * Robolectric unit tests for DateUtils, AlarmService.nextAlarmTime and BzzzDateComparator. Each
 * test builds reminders from local ISO date strings and checks four things: the next alarm time
 * for each repeat type, whether a reminder fires on a given day, the sort order across a time zone
 * change, snooze offsets from stored times of day, and relative day labels. The reference day is
 * Wednesday 2026-12-16. The time zone test changes the process default and restores it in finally.
 */
package app.date

import com.cytatro.io.model.Bzzz
import com.cytatro.service.AlarmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.Collections
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Parses a local ISO date-time into a TimeWrapper.
     */
    private fun at(iso: String) = DateUtils.TimeWrapper(iso)

    /**
     * A reminder with just a repeat type and a date.
     */
    private fun bzzz(alarm: String, date: String) = Bzzz().apply {
        this.alarm = alarm
        dateBzzz = at(date).calendar
    }

    /**
     * The next alarm as an ISO string, so the results compare as plain text.
     */
    private fun next(bzzz: Bzzz, now: String) = AlarmService.nextAlarmTime(bzzz, at(now)).toIsoString()

    @Test
    fun nextAlarmForEachRepeatType() {
        val now = "2026-12-16T09:00:00"
        // A one-off reminder returns its own date, even when that date has passed.
        assertEquals("2026-12-10T08:00:00", next(bzzz("ONCE", "2026-12-10T08:00:00"), now))
        // Daily at 08:00: the 16th's 08:00 is before 09:00, so the answer is the 17th; weekly from
        // Thursday the 10th also gives Thursday the 17th.
        assertEquals("2026-12-17T08:00:00", next(bzzz("REPEAT_DAY", "2026-12-10T08:00:00"), now))
        assertEquals("2026-12-17T08:00:00", next(bzzz("REPEAT_WEEK", "2026-12-10T08:00:00"), now))
        // Monthly from the 15th: 15 December is past, so 15 January.
        assertEquals("2027-01-15T08:00:00", next(bzzz("REPEAT_MONTH", "2026-12-15T08:00:00"), now))
        assertEquals("2027-12-15T08:00:00", next(bzzz("REPEAT_YEAR", "2026-12-15T08:00:00"), now))
        // more than one period overdue: still the first date after now
        assertEquals("2027-01-15T08:00:00", next(bzzz("REPEAT_MONTH", "2026-10-15T08:00:00"), now))
        assertEquals("2027-12-15T08:00:00", next(bzzz("REPEAT_YEAR", "2024-12-15T08:00:00"), now))
        // every 90 minutes from 08:00: 09:30 is the first after 09:00
        assertEquals("2026-12-16T09:30:00",
                next(bzzz("CUSTOM", "2026-12-16T08:00:00").apply { extraAlarmInterval = 90 }, now))
        // Tuesday 15th, on Tuesdays and Fridays: Friday the 18th
        val daysOfWeek = bzzz("REPEAT_DAY_OF_WEEK", "2026-12-15T08:00:00").apply {
            // The chosen weekdays are given as JSON flags.
            extraDaysOfWeek = """{"isTuesday":true,"isFriday":true}"""
        }
        assertEquals("2026-12-18T08:00:00", next(daysOfWeek, now))
        // a snooze still ahead wins
        val snoozed = bzzz("REPEAT_DAY", "2026-12-10T08:00:00").apply { dateBzzzSnoozed = at("2026-12-16T09:10:00").calendar }
        assertEquals("2026-12-16T09:10:00", next(snoozed, now))
    }

    @Test
    fun shouldFireFollowsTheRepeatRules() {
        val wednesday = at("2026-12-16T12:00:00")
        val none = DateUtils.StartDateExclusion(wednesday)
        // The 9th is one week before Wednesday the 16th, so it fires; the 10th is a Thursday, so
        // it does not.
        assertTrue(DateUtils.shouldFire(wednesday, bzzz("REPEAT_WEEK", "2026-12-09T08:00:00"), none))
        assertFalse(DateUtils.shouldFire(wednesday, bzzz("REPEAT_WEEK", "2026-12-10T08:00:00"), none))
        // the 31st fires on the last day of a shorter month
        assertTrue(DateUtils.shouldFire(at("2027-02-28T12:00:00"), bzzz("REPEAT_MONTH", "2026-12-31T08:00:00"), none))
        // whole-day custom intervals fire every n-th day from the reminder date
        val everyThreeDays = bzzz("CUSTOM", "2026-12-10T08:00:00").apply { extraAlarmInterval = 3 * 1440 }
        // The 10th to the 16th is 6 days, two 3-day intervals, so it fires; the 17th is 7 days, so
        // it does not.
        assertTrue(DateUtils.shouldFire(wednesday, everyThreeDays, none))
        assertFalse(DateUtils.shouldFire(at("2026-12-17T12:00:00"), everyThreeDays, none))
        // a reminder's milliseconds past today's still leave whole days between
        everyThreeDays.dateBzzz.set(Calendar.MILLISECOND, 500)
        assertTrue(DateUtils.shouldFire(wednesday, everyThreeDays, none))
        // one day fires every day
        assertTrue(DateUtils.shouldFire(wednesday, bzzz("CUSTOM", "2026-12-10T08:00:00").apply { extraAlarmInterval = 1440 }, none))
        val weekdays = bzzz("REPEAT_DAY_OF_WEEK", "2026-12-14T08:00:00").apply { extraDaysOfWeek = """{"isWednesday":true}""" }
        // A Wednesday-only reminder fires on the 16th and not on Thursday the 17th.
        assertTrue(DateUtils.shouldFire(wednesday, weekdays, none))
        assertFalse(DateUtils.shouldFire(at("2026-12-17T12:00:00"), weekdays, none))
    }

    @Test
    fun dateOrderKeepsALocalDayTogether() {
        val zone = TimeZone.getDefault()
        // The default zone is process-wide; the finally block puts it back for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            // 08:00 and 10:00 in Tokyo lie either side of midnight UTC
            val items = mutableListOf(bzzz("ONCE", "2026-12-16T10:00:00"), bzzz("ONCE", "2026-12-16T08:00:00"),
                    bzzz("ONCE", "2026-12-17T09:00:00"))
            Collections.sort(items, BzzzDateComparator)
            // Later days come first, while within one local day times run ascending, even though
            // 08:00 Tokyo falls on the previous UTC day.
            assertEquals(listOf("2026-12-17T09:00:00", "2026-12-16T08:00:00", "2026-12-16T10:00:00"),
                    items.map { DateUtils.TimeWrapper(it.dateBzzz).toIsoString() })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun snoozeToMorningAfternoonAndEvening() {
        // Times of day are stored as decimal hour strings: 8.5 is 08:30, 14.5 is 14:30, 18.5 is
        // 18:30.
        Prefs.Settings2(context).prefs.edit().putString("morning_time_hours", "8.5")
                .putString("lunch_time_hours", "14.5").putString("evening_time_hours", "18.5").apply()
        val minutes = 60000L
        // in the target's hour, before its minutes: later the same day
        assertEquals(15 * minutes, DateUtils.getMillisToMorning(context, at("2026-12-16T08:15:00")))
        assertEquals(15 * minutes, DateUtils.getMillisToAfternoon(context, at("2026-12-16T14:15:00")))
        assertEquals(15 * minutes, DateUtils.getMillisToEvening(context, at("2026-12-16T18:15:00")))
        // past it: the next day
        assertEquals((23 * 60 + 45) * minutes, DateUtils.getMillisToMorning(context, at("2026-12-16T08:45:00")))
        assertEquals((12 * 60 + 30) * minutes, DateUtils.getMillisToMorning(context, at("2026-12-16T20:00:00")))
    }

    @Test
    fun relativeDayText() {
        val now = DateUtils.TimeWrapper()
        // Labels are uppercase by default; uppercase = false gives the mixed case.
        assertEquals("TODAY", DateUtils.TimeWrapper(now).formatRelativeDay(context))
        assertEquals("TOMORROW", DateUtils.TimeWrapper(now).addMillis(24L * 3600 * 1000).formatRelativeDay(context))
        assertEquals("Yesterday", DateUtils.TimeWrapper(now).addMillis(-24L * 3600 * 1000).formatRelativeDay(context, uppercase = false))
        val far = DateUtils.TimeWrapper(now).addMillis(10L * 24 * 3600 * 1000)
        // A date ten days away is not labelled as today.
        assertFalse(far.formatRelativeDay(context).contains("TODAY"))
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), now.year)
    }
}
