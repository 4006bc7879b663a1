/*
 * Lays out one month as a grid of day cells and marks each cell with the color ids of the events
 * that fire on its date. buildDays must run first: it creates the cells and sets startIndex.
 * refresh then clears the dots and marks the events, either inline or on a RefreshTask, and both
 * paths invoke callback when marking ends.
 */
package app.calendar

import android.content.Context
import android.os.AsyncTask
import app.date.DateUtils
import app.date.DateUtils.DailyExclusion
import app.date.DateUtils.TimeWrapper
import app.date.HashUtils
import com.cytatro.io.model.Bzzz
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * month must sit on day 1 of its month, because its weekday places the first cell and its copy
 * dates the cells counting from 1.
 */
internal class CalendarDaysData(context: Context, val firstDayOfWeek: Int, val month: Calendar) {
    var events: MutableList<Bzzz> = ArrayList()
    val days: ArrayList<CalendarDaysData.Day>
    var callback: (() -> Unit)? = null
    var refreshTask: RefreshTask? = null
    /**
     * This is the 1-based cell of day 1, set by buildDays, and it stays 0 until then.
     */
    var startIndex = 0

    init {
        this.events = ArrayList()
        this.days = ArrayList()
        GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").serializeNulls().registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter()).registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter()).create()
    }

    fun refresh(background: Boolean) {
        // The previous task and the dots are dropped, so a new run does not append to earlier
        // marks.
        this.clearDots()
        if (background) {
            // Cancelling makes the old task's markEvents loop stop. A new task copies the current
            // cells and startIndex when it is built.
            if (this.refreshTask != null) {
                this.refreshTask!!.cancel(true)
            }

            this.refreshTask = RefreshTask()
            this.refreshTask!!.execute()
        } else {
            // This runs on the caller's thread, so callback fires only after every event is
            // marked.
            markEvents(startIndex)
            if (this.callback != null) {
                this.callback!!.invoke()
            }
        }

    }

    fun buildDays() {
        // A running task would keep writing dots into the old cells, so it is cancelled and those
        // cells are cleared before being replaced.
        if (this.refreshTask != null) {
            this.refreshTask!!.cancel(true)
            this.clearDots()
        }

        val maxDay = month.getActualMaximum(Calendar.DAY_OF_MONTH)
        val firstDayWeekdayNumber = month.get(Calendar.DAY_OF_WEEK)
        val size: Int
        this.days.clear()
        // Leading empty cells put the first day of the month under its weekday column
        size = when (firstDayOfWeek) {
            // With 6, a Sunday (DAY_OF_WEEK 1) start gets 1 blank and a Saturday (7) start none.
            // With 1, Sunday gets 6 blanks and Wednesday (4) 2. Otherwise Wednesday gets 3 blanks,
            // so 31 days make 34 cells.
            6 -> if (firstDayWeekdayNumber == 7) maxDay else maxDay + firstDayWeekdayNumber
            1 -> if (firstDayWeekdayNumber == 1) maxDay + 6 else maxDay + firstDayWeekdayNumber - 2
            else -> maxDay + firstDayWeekdayNumber - 1
        }

        for (i in 0 until size) {
            days.add(Day("", ""))
        }

        // This is the blank count plus one: 3 blanks give 4.
        val startOffset = when (firstDayOfWeek) {
            6 -> if (firstDayWeekdayNumber == 7) 1 else firstDayWeekdayNumber + 1
            1 -> if (firstDayWeekdayNumber == 1) 7 else firstDayWeekdayNumber - 1
            else -> firstDayWeekdayNumber
        }
        startIndex = startOffset

        val nextDate = month.clone() as Calendar
        var count = 1
        // The cells after the blanks number exactly maxDay, each dated by moving a copy of month
        // forward one day.
        for (i in (startOffset - 1) until days.size) {
            val day = Day(count++.toString() + "", "")
            day.event = TimeWrapper(nextDate, true)
            this.days[i] = day
            nextDate.add(Calendar.DAY_OF_MONTH, 1)
        }
    }

    fun clearDots() {
        for (day in this.days) {
            day.dots = ""
        }
    }

    /**
     * Appends an event's colorId once per day it fires on, so dots must be cleared before marking
     * again or colors repeat. offset is the 1-based cell of day 1. A task marks its own cells and
     * stops once it is cancelled.
     */
    fun markEvents(offset: Int, task: RefreshTask? = null, days: List<Day> = this.days) {
        for (i in this.events.indices) {
            if (task?.isCancelled == true) {
                break
            }

            val repeatInYear = this.events[i].alarm == "REPEAT_YEAR"
            val sameMonth = this.events[i].dateBzzz[Calendar.MONTH] == this.month[Calendar.MONTH]
            // Yearly reminders of another month only get their snoozed date marked
            val skipDays = repeatInYear && !sameMonth

            var dayOfMonth = 0
            while (dayOfMonth < days.size) {
                if (task?.isCancelled == true || skipDays) {
                    break
                }

                val day = days[dayOfMonth]
                // Blank cells have no event and an empty title, so only dated cells collect dots,
                // one colorId per matching event in list order.
                if (day.event != null && DateUtils.shouldFire(day.event!!, this.events[i], DailyExclusion(day.event!!))) {
                    if (day.title.length > 0) {
                        day.dots = StringBuilder(day.dots).append(events[i].colorId).toString()
                    }
                }
                ++dayOfMonth
            }

            val event = events[i]
            val dateBzzz = TimeWrapper(event.dateBzzz)
            if (event.status == "SNOOZED") {
                val dateBzzzSnoozed = event.dateBzzzSnoozed
                if (dateBzzzSnoozed != null) {
                    val snoozedTime = TimeWrapper(dateBzzzSnoozed)
                    val monthSame = month[Calendar.MONTH] == snoozedTime.month
                    val yearSame = month[Calendar.YEAR] == snoozedTime.year
                    // The snoozed date is dotted only when it falls in the shown month and year
                    // and is not the event's original date.
                    if (monthSame && yearSame && !DateUtils.isSameDate(dateBzzz, snoozedTime)) {
                        // Day n sits at index n + offset - 2, so with offset 4 the 10th is index
                        // 12.
                        val snoozedDay = days[snoozedTime.dayOfMonth + (offset - 1) - 1]
                        snoozedDay.dots = StringBuilder(snoozedDay.dots).append(event.colorId).toString()
                    }
                }
            }
        }

    }

    /**
     * It marks off the main thread. onPostExecute runs on the main thread, and AsyncTask skips it
     * once the task is cancelled.
     */
    inner class RefreshTask : AsyncTask<Void, Void, Void>() {
        // Taken on the main thread, so a rebuild of the days during the run leaves them alone.
        private val cells = ArrayList(days)
        private val offset = startIndex

        override fun doInBackground(vararg voids: Void): Void? {
            markEvents(offset, this, cells)
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            if (callback != null) {
                callback!!.invoke()
            }
        }
    }

    /**
     * title is the day number as text, or empty for a blank cell. dots joins the colorIds marked
     * on the cell.
     */
    class Day(val title: String, var dots: String) {
        var event: TimeWrapper? = null
    }

    companion object {
        val INSTANCE: CalendarDaysData? = null
        private val simpleName = CalendarDaysData::class.java.simpleName
    }
}
