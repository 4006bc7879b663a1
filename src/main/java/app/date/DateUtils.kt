/*
 * Date and time helpers for reminder objects (Bzzz). TimeWrapper wraps a java.util.Calendar that
 * can be parsed, shifted, rounded and formatted, and most functions here build one from a
 * reminder's Calendar or a string, change it through chained calls, then read its fields.
 * shouldFire first asks an ExclusionStrategy whether to skip a reminder, then matches today's date
 * against the reminder's alarm kind. The snooze functions move each reminder's snoozed time
 * forward and hand copies to LocalService. Day and date formats are cached in the object's fields
 * with the locale of their first use, and several SimpleDateFormat instances are shared
 * process-wide.
 */
package app.date

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils.DAY_IN_MILLIS
import android.text.format.DateUtils.HOUR_IN_MILLIS
import android.text.format.DateUtils.MINUTE_IN_MILLIS
import app.date.HashUtils.CalendarAdapter
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.LocalService
import com.cytatro.service.MessageBox
import com.cytatro.utils.DaysOfWeekHolder
import com.google.gson.GsonBuilder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Holds shared state: the lazily built day and date formats and the fixed-pattern formats that
 * parse reads through.
 */
object DateUtils {

    /**
     * A mutable wrapper. The setters, the add methods and roundMinutes change the wrapped
     * Calendar, and the add and round methods return this for chaining. Constructors that take a
     * Calendar without copying share it with the caller, so changes show in the caller's object.
     * The copy constructor and copyObject = true clone it first.
     */
    class TimeWrapper {

        /**
         * Captured once per wrapper from the default zone. addMillis uses it for its
         * daylight-saving checks, while calendar keeps its own zone.
         */
        val timeZone: TimeZone = TimeZone.getDefault()
        var calendar: Calendar

        /**
         * A sortable day number built from year, 0-based month and day. Year Y, March 5th gives
         * Y*10000 + 2*100 + 5 = Y*10000 + 205. Month stays below 12 and day below 32, so comparing
         * keys orders dates correctly. StartDateExclusion compares it with today's key.
         */
        val dateKey: Long
            get() = this.year * 10000L + this.month * 100L + this.dayOfMonth

        val dayOfMonth: Int
            get() = this.calendar.get(Calendar.DAY_OF_MONTH)

        /**
         * 0 for Sunday up to 6 for Saturday, because Calendar counts Sunday as 1. This matches the
         * startOfWeek numbering in getWeekdayLabels and getWeekendDays.
         */
        val dayOfWeek: Int
            get() = this.calendar.get(Calendar.DAY_OF_WEEK) - 1

        val hour: Int
            get() = this.calendar.get(Calendar.HOUR_OF_DAY)

        val minute: Int
            get() = this.calendar.get(Calendar.MINUTE)

        val second: Int
            get() = this.calendar.get(Calendar.SECOND)

        val month: Int
            get() = this.calendar.get(Calendar.MONTH)

        val year: Int
            get() = this.calendar.get(Calendar.YEAR)

        /**
         * Both flags compare with the instant of the call. A time equal to now to the millisecond
         * makes both false.
         */
        val isFuture: Boolean
            get() = this.calendar.time.after(Date())

        val isPast: Boolean
            get() = this.calendar.time.before(Date())

        /**
         * parse stores dates read without a year with year 1, so this is false for them and
         * toDateString leaves the year out by default.
         */
        val isYearValid: Boolean
            get() = this.calendar.get(Calendar.YEAR) > 1000

        constructor(calendar: Calendar) {
            this.calendar = calendar
        }

        constructor(calendar: Calendar, copyObject: Boolean) {
            this.calendar = if (copyObject) calendar.clone() as Calendar else calendar
        }

        /**
         * Keeps the current time of day, including seconds and milliseconds, and replaces only the
         * date. Years below 1 become 1. The Calendar is lenient by default, so a day past the
         * month's end rolls into the next month: month 1 (February) day 30 lands in March.
         */
        constructor(year: Int, month: Int, dayOfMonth: Int) {
            this.calendar = Calendar.getInstance()
            this.calendar.set(Calendar.YEAR, year.coerceAtLeast(1))
            this.calendar.set(Calendar.MONTH, month)
            this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }

        // Parses the ISO form; keeps the current time when the text can't be parsed
        constructor(defaultFormattedTime: String) {
            this.calendar = Calendar.getInstance()
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            try {
                // SimpleDateFormat.parse reads from the start and ignores trailing text, so a
                // string with fractional seconds or a zone suffix still parses. The result is read
                // in the default time zone.
                val date = sdf.parse(defaultFormattedTime)
                val calendar = Calendar.getInstance()
                calendar.time = date
                this.calendar = calendar
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        constructor() {
            this.calendar = Calendar.getInstance()
        }

        /**
         * Deep copy, so later changes to either wrapper stay separate.
         */
        constructor(timeWrapper: TimeWrapper) {
            this.calendar = timeWrapper.calendar.clone() as Calendar
        }

        /**
         * Calendar.after compares instants, so wrappers in different zones still compare by
         * absolute time.
         */
        fun isAfter(timeWrapper: TimeWrapper): Boolean {
            return this.calendar.after(timeWrapper.calendar)
        }

        /**
         * Moves to the next full hour by adding the seconds left in this hour. At 10:45:30 it adds
         * 3600 - 2700 - 30 = 870 s and lands at 11:00:00. At exactly hh:00:00 it adds a full hour.
         * Milliseconds are not cleared.
         */
        fun advanceToNextHour(): TimeWrapper {
            val secondsLeft = 3600 - this.minute * 60 - this.second
            return this.addMillis(secondsLeft * 1000L)
        }

        /**
         * This is a raw Calendar.set, and the Calendar is lenient, so out-of-range values roll
         * over: month 12 becomes January of the next year.
         */
        fun setMonth(month: Int) {
            this.calendar.set(Calendar.MONTH, month)
        }

        fun setYear(year: Int) {
            this.calendar.set(Calendar.YEAR, year.coerceAtLeast(1))
        }

        fun isBefore(timeWrapper: TimeWrapper): Boolean {
            return this.calendar.time.before(timeWrapper.calendar.time)
        }

        fun isSameDate(nowTimeWrapper: TimeWrapper): Boolean {
            return DateUtils.isSameDate(this, nowTimeWrapper)
        }

        fun setHour(hour: Int) {
            this.calendar.set(Calendar.HOUR_OF_DAY, hour)
        }

        fun setMinute(minute: Int) {
            this.calendar.set(Calendar.MINUTE, minute)
        }

        fun setSecond(second: Int) {
            this.calendar.set(Calendar.SECOND, second)
        }

        /**
         * Calendar.add clamps the day to the target month's length, so January 31st plus one month
         * becomes the last day of February. Field arithmetic keeps the wall-clock time, so no
         * daylight-saving step is needed here.
         */
        fun addMonths(monthCount: Int): TimeWrapper {
            this.calendar.add(Calendar.MONTH, monthCount)
            return this
        }

        // Compensates for a daylight saving switch between the old and the new time
        fun addMillis(milliseconds: Long): TimeWrapper {
            // The shift is first applied to the instant. If it crosses from daylight time into
            // standard time, the DST saving is added; the other way, it is subtracted. This keeps
            // the wall-clock distance: 10:00 plus 24 h across a spring-forward night lands at
            // 11:00 by the instant, then drops back to 10:00. dstSavings is 0 in zones without
            // daylight time, so nothing changes there.
            val date = this.calendar.time
            var newDate = Date(calendar.time.time + milliseconds)

            val offset = timeZone.dstSavings

            val isDstNow = timeZone.inDaylightTime(date)
            val isDstAfter = timeZone.inDaylightTime(newDate)

            if (isDstNow && !isDstAfter) {
                newDate = Date(newDate.time + offset)
            } else if (!isDstNow && isDstAfter) {
                newDate = Date(newDate.time - offset)
            }

            this.calendar.timeInMillis = newDate.time
            return this
        }

        fun addYears(yearCount: Int): TimeWrapper {
            this.calendar.add(Calendar.YEAR, yearCount)
            return this
        }

        /**
         * Rounds to the nearest multiple of delta minutes and zeroes the seconds through
         * addMillis. before counts whole steps; after is true in the upper half of a step. With
         * delta 5 at 12:13:40, 26/5 = 5 > 4, so it rounds up to 12:15:00 by adding 120 - 40 = 80
         * s. At 12:12:40, 24/5 = 4 is not above 4, so it goes back 120 + 40 = 160 s to 12:10:00.
         * Delta 1 always rounds down and only drops the seconds. Delta 0 throws
         * ArithmeticException. Milliseconds are left as they were.
         */
        fun roundMinutes(delta: Int): TimeWrapper {
            val minute = this.minute
            val second = this.second
            val before = minute / delta
            val after = minute * 2 / delta > before * 2

            val finalMinute: Int
            if (after) {
                finalMinute = (before + 1) * delta
                val difference = finalMinute - minute
                val totalSecond = difference * 60 - second
                return this.addMillis(totalSecond * 1000L)
            } else {
                finalMinute = before * delta
                val difference = this.minute - finalMinute
                val totalSecond = -difference * 60 - second
                return this.addMillis(totalSecond * 1000L)
            }
        }

        fun formatWith(sdf: SimpleDateFormat): String {
            return sdf.format(this.calendar.time)
        }

        fun formatWithDateFormat(dateFormat: java.text.DateFormat): String {
            return dateFormat.format(this.calendar.time)
        }

        /**
         * Builds a new format on each call, so no instance is shared between threads. The String
         * constructor reads back the same pattern.
         */
        fun toIsoString(): String {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            return dateFormat.format(this.calendar.time)
        }

        /**
         * The time format follows the user's 12/24-hour setting. Upper-casing affects letters such
         * as the AM/PM marker.
         */
        fun formatCustomTime(context: Context): String {
            return getCustomTimeFormat(context).format(this.calendar.time).toUpperCase()
        }

        /**
         * Picks today, tomorrow or yesterday by stripping this time's hours and minutes to find
         * the start of its day, then testing where now falls. Today: start <= now < start + 24 h.
         * Tomorrow: start - 24 h < now < start. Yesterday: start + 24 h < now < start + 48 h.
         * Anything else uses the day format. Example: this is the 10th 15:00 and now is the 9th
         * 20:00. The start, the 10th 00:00, is after now and start - 24 h is before it, so the
         * result is tomorrow.
         */
        fun formatRelativeDay(context: Context,
                              isTimeNeed: Boolean = false,
                              appendYear: Boolean = false,
                              uppercase: Boolean = true,
                              fullLine: Boolean = false,
                              capital: Boolean = true,
                              shortTimeToday: Boolean = false,
                              shortTimeTomorrow: Boolean = false): String {
            val hour = this.hour
            val minute = this.minute
            val deltaToday = TimeWrapper(this)
            // Hours and minutes in milliseconds, negated. addMillis keeps the clock time across a
            // daylight-saving change, so the result is midnight plus this time's seconds.
            val timeToRemove = -3600L * 1000L * hour - minute * 60L * 1000L
            deltaToday.addMillis(timeToRemove)

            // Read once, so all three range tests use the same now.
            val currentTime = TimeWrapper()
            if (deltaToday.isBefore(currentTime)) {
                deltaToday.addMillis(24L * 3600L * 1000L)
                if (deltaToday.isAfter(currentTime)) {
                    // With isTimeNeed, the x_at_x string joins the word with the clock time, and
                    // shortTimeToday is ignored. Otherwise shortTimeToday appends the short day
                    // format, giving the word followed by the abbreviated weekday and date.
                    var relativeString = if (isTimeNeed) {
                        context.getString(R.string.x_at_x, context.getString(R.string.today),
                                this.formatWithDateFormat(getCustomTimeFormat(context)))
                    } else {
                        val stringBuilder = StringBuilder(context.getString(R.string.today))

                        if (shortTimeToday) {
                            stringBuilder.append(" ")
                            stringBuilder.append(this.formatWith(getDayFormat(context, false)))
                        }
                        stringBuilder.toString()
                    }

                    // The uppercase flag applies to each relative word. capital and appendYear are
                    // used only in the fallback branch at the end.
                    if (uppercase) {
                        relativeString = relativeString.toUpperCase()
                    }
                    return relativeString
                }
            }

            val deltaTomorrow = TimeWrapper(this)
            deltaTomorrow.addMillis(timeToRemove)
            deltaTomorrow.addMillis(-24L * 3600L * 1000L)

            if (deltaTomorrow.isBefore(currentTime)) {
                deltaTomorrow.addMillis(24L * 3600L * 1000L)
                if (deltaTomorrow.isAfter(currentTime)) {
                    var relativeString = if (isTimeNeed) {
                        context.getString(R.string.x_at_x, context.getString(R.string.tomorrow),
                                this.formatWithDateFormat(getCustomTimeFormat(context)))
                    } else {
                        val stringBuilder = StringBuilder(context.getString(R.string.tomorrow))

                        if (shortTimeTomorrow) {
                            stringBuilder.append(" ")
                            stringBuilder.append(this.formatWith(getDayFormat(context, false)))
                        }
                        stringBuilder.toString()
                    }

                    if (uppercase) {
                        relativeString = relativeString.toUpperCase()
                    }
                    return relativeString
                }
            }

            // Shifted forward one day, so the date is yesterday when now lies between start + 24 h
            // and start + 48 h. This branch offers no day suffix.
            val deltaYesterday = TimeWrapper(this)
            deltaYesterday.addMillis(timeToRemove)
            deltaYesterday.addMillis(24L * 3600L * 1000L)

            if (deltaYesterday.isBefore(currentTime)) {
                deltaYesterday.addMillis(24L * 3600L * 1000L)
                if (deltaYesterday.isAfter(currentTime)) {
                    var relativeString = if (isTimeNeed) {
                        context.getString(R.string.x_at_x, context.getString(R.string.yesterday),
                                this.formatWithDateFormat(getCustomTimeFormat(context)))
                    } else {
                        context.getString(R.string.yesterday)
                    }

                    if (uppercase) {
                        relativeString = relativeString.toUpperCase()
                    }
                    return relativeString
                }
            }

            // fullLine picks the full weekday name pattern over the abbreviated one.
            val dateFormat = getDayFormat(context, fullLine)
            var relativeString: String
            if (isTimeNeed) {
                val timeString = this.formatWithDateFormat(getCustomTimeFormat(context))
                relativeString = context.getString(R.string.x_at_x, this.formatWith(dateFormat), timeString)
            } else {
                relativeString = this.formatWith(dateFormat)
            }

            if (appendYear) {
                relativeString = relativeString + " " + year
            }

            // capital takes effect only when uppercase is false, and capitalize upper-cases just
            // the first character.
            if (uppercase) {
                relativeString = relativeString.toUpperCase()
            } else if (capital) {
                relativeString = relativeString.capitalize()
            }

            return relativeString
        }

        /**
         * withYear defaults to isYearValid, so year-1 dates from parse print as day and month
         * only. Each cached format is built from the locale's best pattern on first use and kept
         * in the shared fields, so later locale changes do not reach it. The fallback after ?:
         * applies only when the field reads as null.
         */
        fun toDateString(context: Context, withYear: Boolean = this.isYearValid): String {
            val dateString: String

            dateString = if (withYear) {
                if (fullDateFormat == null) {
                    fullDateFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(
                            context.resources.getConfiguration().locale, "dd MMM yyyy"),
                            context.resources.getConfiguration().locale)
                }

                this.formatWith(fullDateFormat ?: SimpleDateFormat("dd MMM yyyy", context.resources.getConfiguration().locale))
            } else {
                if (shortDateFormat == null) {
                    shortDateFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(
                            context.resources.getConfiguration().locale, "dd MMM"),
                            context.resources.getConfiguration().locale)
                }

                this.formatWith(shortDateFormat ?: SimpleDateFormat("dd MMM", context.resources.getConfiguration().locale))
            }

            return dateString
        }

        companion object {

            // Tries the fixed formats, then the yearless ones, then the locale's date formats
            fun parse(dateString: String?, context: Context): TimeWrapper? {
                // Null input returns null before any preference is read.
                if (dateString == null) {
                    return null
                }
                var parsedDate: TimeWrapper? = null

                val preferences = Prefs.Settings2(context)
                // bdayTime is in fractional hours. It becomes the time of day of any parsed
                // result, as set at the end.
                val hours = preferences.bdayTime

                // Tried in this order, and the first match wins. These shared formats use the
                // default locale, so month names in "dd MMM yyyy" must be in that language. Each
                // result is rebuilt from its year, month and day, so any time part is dropped.
                val formats = arrayOf(isoDateFormat, dayMonthYearFormat, compactDateFormat)

                val monthlessFormats = arrayOf(yearlessDateFormat, dayMonthFormat)

                for (sdf in formats) {
                    try {
                        val date = sdf.parse(dateString)
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        parsedDate = TimeWrapper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        break
                    } catch (e: ParseException) {
                    }

                }

                // Patterns without a year. The date gets year 1, which makes isYearValid false.
                if (parsedDate == null) {
                    for (sdf in monthlessFormats) {
                        try {
                            val date = sdf.parse(dateString)
                            val calendar = Calendar.getInstance()
                            calendar.time = date
                            parsedDate = TimeWrapper(1, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                            break
                        } catch (e: ParseException) {
                        }

                    }
                }

                // Last resort: the device's long, medium and short date formats, in that order.
                // Each is tried only while nothing has matched yet.
                if (parsedDate == null) {
                    try {
                        val sdf = DateFormat.getLongDateFormat(context)
                        val date = sdf.parse(dateString)
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        parsedDate = TimeWrapper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                    } catch (e: ParseException) {
                    }

                }

                if (parsedDate == null) {
                    try {
                        val sdf = DateFormat.getMediumDateFormat(context)
                        val date = sdf.parse(dateString)
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        parsedDate = TimeWrapper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                    } catch (e: ParseException) {
                    }

                }

                if (parsedDate == null) {
                    try {
                        val sdf = DateFormat.getDateFormat(context)
                        val date = sdf.parse(dateString)
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        parsedDate = TimeWrapper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                    } catch (e: ParseException) {
                    }

                }

                // Example: bdayTime 9.75 gives hour 9 and minute round(0.75 * 60) = 45. A value
                // such as 9.999 rounds to minute 60, which the lenient Calendar rolls over to
                // 10:00. Milliseconds keep those of the moment the wrapper was built.
                if (parsedDate != null) {
                    parsedDate.setHour(hours.toInt())
                    parsedDate.setMinute(Math.round((hours - hours.toInt()) * 60f))
                    parsedDate.setSecond(0)
                }
                return parsedDate
            }
        }
    }

    /**
     * Decides whether a reminder is skipped before shouldFire looks at its alarm kind.
     */
    interface ExclusionStrategy {

        fun isExcluded(bzzz: Bzzz): Boolean
    }

    /**
     * Adds to the start-date rule: reminders that repeat daily are always excluded. That means
     * REPEAT_DAY, or CUSTOM with an interval of exactly 1440 minutes. Other CUSTOM intervals and
     * all other kinds fall through to StartDateExclusion.
     */
    class DailyExclusion(todayTimeWrapper: TimeWrapper) : StartDateExclusion(todayTimeWrapper) {

        override fun isExcluded(bzzz: Bzzz): Boolean {
            when (bzzz.alarm) {
                "REPEAT_DAY" -> return true
                "CUSTOM" -> if (bzzz.extraAlarmInterval != null) {
                    if (bzzz.extraAlarmInterval!!.toLong() == 1440L) {
                        return true
                    }
                }
            }
            return super.isExcluded(bzzz)
        }
    }

    /**
     * Two rules. A reminder with dateBirth is excluded on its month and day when today's year
     * comes before the birth year. A reminder that is not ONCE and has no dateBirth is excluded
     * while its start data, read through Gson, has a dateKey greater than today's. Reminders that
     * match neither rule are not excluded.
     */
    open class StartDateExclusion(val todayTimeWrapper: TimeWrapper) : ExclusionStrategy {

        override fun isExcluded(bzzz: Bzzz): Boolean {
            if (bzzz.dateBirth != null) {
                // TimeWrapper(Calendar) shares dateBzzz without copying, and nothing here changes
                // it.
                val bzzzTime = TimeWrapper(bzzz.dateBzzz)
                val birthTime = TimeWrapper(bzzz.dateBirth!!)
                val sameMonthDay = isSameMonthDay(todayTimeWrapper, bzzzTime)
                if (sameMonthDay && this.todayTimeWrapper.year < birthTime.year) {
                    return true
                }
            }

            if (bzzz.alarm != "ONCE" && bzzz.dateBirth == null) {
                // A new Gson is built on each call. CalendarAdapter is registered for both
                // Calendar and GregorianCalendar, so either declared type uses it. The date
                // pattern is the ISO form that toIsoString writes.
                val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .setPrettyPrinting()
                    .registerTypeAdapter(Calendar::class.java, CalendarAdapter())
                    .registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter())
                    .create()
                val extraData = bzzz.getExtraAlarmDataDateStart(gson)
                if (extraData != null) {
                    val todayDateKey = todayTimeWrapper.dateKey
                    return extraData.dateKey > todayDateKey
                }
            }
            return false
        }
    }

    /**
     * Locks for the double-checked lazy creation in getDayFormat. The cached formats are volatile,
     * so other threads see a fully built instance.
     */
    private val shortDayLock = Object()
    private val longDayLock = Object()
    @Volatile private var shortDayFormat: SimpleDateFormat? = null
    @Volatile private var longDayFormat: SimpleDateFormat? = null
    @Volatile private var fullDateFormat: SimpleDateFormat? = null
    @Volatile private var shortDateFormat: SimpleDateFormat? = null
    val isoFormatLock = Object()
    /**
     * These shared formats use the default locale and time zone. parse reads through the last
     * five.
     */
    val twelveHourFormat: SimpleDateFormat = SimpleDateFormat("hh:mm")
    val twentyFourHourFormat: SimpleDateFormat = SimpleDateFormat("HH:mm")
    val dayMonthYearFormat: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy")
    val dayMonthFormat: SimpleDateFormat = SimpleDateFormat("dd MMM")
    val isoDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    val yearlessDateFormat: SimpleDateFormat = SimpleDateFormat("--MM-dd")
    val compactDateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd")

    /**
     * Orders by the dateBzzz instant, earliest first. Equal instants compare as 0.
     */
    object BzzzDateComparator : Comparator<Bzzz> {
        override fun compare(o1: Bzzz, o2: Bzzz): Int {
            return if (o1.dateBzzz.time.after(o2.dateBzzz.time)) 1 else if (o1.dateBzzz.time.before(o2.dateBzzz.time)) -1 else 0
        }
    }

    /**
     * Under an hour: minutes only. Under a day: hours, plus minutes when they are not zero. 135
     * gives the hours plural for 2 and the minutes plural for 15, while 120 gives only the hours
     * text. A day or more: whole days, with "+" appended when minutes are left over, so 1500 gives
     * the days plural for 1 followed by "+". Each count both fills "%d" and selects the plural
     * form. Negative input takes the first branch.
     */
    fun formatDuration(context: Context, minutes: Int): String {
        val totalMinutes = minutes.toLong()

        if (totalMinutes < 60) {
            val minutesText = totalMinutes % 60
            // totalMinutes is below 60 here, so % 60 leaves it unchanged.
            return context.resources.getQuantityString(R.plurals.x_minutes, minutesText.toInt(), java.lang.String.format("%d", minutesText))
        } else if (totalMinutes < 60 * 24) {
            val minutesText = totalMinutes % 60
            val isMinutesVisible = minutesText != 0L
            val hoursText = totalMinutes / 60
            val textHours = context.resources.getQuantityString(R.plurals.x_hours, hoursText.toInt(), java.lang.String.format("%d", hoursText))
            val textMinutes = context.resources.getQuantityString(R.plurals.x_minutes, minutesText.toInt(), java.lang.String.format("%d", minutesText))
            val finalString = StringBuilder(textHours)
            if (isMinutesVisible) {
                finalString.append(" ").append(textMinutes)
            }
            return finalString.toString()
        } else {
            val hasRemainder = totalMinutes % (24 * 60) != 0L
            val daysText = totalMinutes / (24 * 60)
            val textDays = context.resources.getQuantityString(R.plurals.x_days, daysText.toInt(), java.lang.String.format("%d", daysText))

            val finalString = StringBuilder(textDays)
            if (hasRemainder) {
                finalString.append("+")
            }
            return finalString.toString()
        }
    }

    /**
     * A reminder still ahead is snoozed from its own time, and one already due is snoozed from
     * now. The ruler receives the shared todayTime, not the clone. roundMinutes(1) drops the
     * seconds. The result becomes dateBzzzSnoozed with status SNOOZED, which changes the objects
     * in bzzzList. Copies made with Bzzz(bzzz) then go to LocalService.updateBzzzs in a single
     * call.
     */
    fun snoozeAlarmsByRuler(context: Context, bzzzList: List<Bzzz>, snoozeRuler: SnoozeRuler, messageBox: MessageBox) {
        val todayTime = TimeWrapper()
        for (bzzz in bzzzList) {
            // A fresh copy on each pass, so one reminder's snooze does not shift the base time of
            // the next.
            val todayClone = TimeWrapper(todayTime)
            // copyObject = true clones dateBzzz, so snoozing leaves the reminder's own date
            // untouched and dateBzzzSnoozed gets a separate Calendar.
            val bzzzTime = TimeWrapper(bzzz.dateBzzz, true)
            if (bzzzTime.isAfter(todayTime)) {
                bzzzTime.addMillis(snoozeRuler.getSnoozeMillis(bzzz, todayTime))
                bzzzTime.roundMinutes(1)
                bzzz.dateBzzzSnoozed = bzzzTime.calendar
            } else {
                todayClone.addMillis(snoozeRuler.getSnoozeMillis(bzzz, todayTime))
                todayClone.roundMinutes(1)
                bzzz.dateBzzzSnoozed = todayClone.calendar
            }
            bzzz.status = "SNOOZED"
        }
        val bzzzsClone = ArrayList<Bzzz>()
        for (bzzz in bzzzList) {
            bzzzsClone.add(Bzzz(bzzz))
        }
        LocalService.updateBzzzs(context, messageBox, -1, bzzzsClone)
    }

    /**
     * Gives a snooze length in milliseconds for each reminder. todayTime is the moment the snooze
     * started.
     */
    interface SnoozeRuler {

        fun getSnoozeMillis(bzzz: Bzzz, todayTime: TimeWrapper): Long
    }

    /**
     * Same flow as snoozeAlarmsByRuler, with one fixed length for every reminder. messageBox may
     * be null here.
     */
    fun snoozeAlarmsByMillis(context: Context, bzzzList: List<Bzzz>, millis: Long, messageBox: MessageBox?) {
        val todayTime = TimeWrapper()
        for (bzzz in bzzzList) {
            val todayClone = TimeWrapper(todayTime)
            val bzzzTime = TimeWrapper(bzzz.dateBzzz, true)
            if (bzzzTime.isAfter(todayTime)) {
                bzzzTime.addMillis(millis)
                bzzzTime.roundMinutes(1)
                bzzz.dateBzzzSnoozed = bzzzTime.calendar
            } else {
                todayClone.addMillis(millis)
                todayClone.roundMinutes(1)
                bzzz.dateBzzzSnoozed = todayClone.calendar
            }
            bzzz.status = "SNOOZED"
        }
        val bzzzsClone = ArrayList<Bzzz>()
        for (bzzz in bzzzList) {
            bzzzsClone.add(Bzzz(bzzz))
        }
        LocalService.updateBzzzs(context, messageBox, -1, bzzzsClone)
    }

    /**
     * Compares calendar fields, each read in its own Calendar's zone, so the time of day is
     * ignored.
     */
    fun isSameDate(first: TimeWrapper, second: TimeWrapper): Boolean {
        return first.year == second.year && first.month == second.month && first.dayOfMonth == second.dayOfMonth
    }

    /**
     * Exclusion is checked first. Then the alarm kind decides: ONCE on its date, REPEAT_DAY every
     * day, REPEAT_WEEK on its weekday, REPEAT_MONTH on its day of month, REPEAT_YEAR on its month
     * and day, and CUSTOM and REPEAT_DAY_OF_WEEK as below. Any other kind returns false. Only the
     * date of todayTimeWrapper matters, except that CUSTOM also copies its clock time.
     */
    fun shouldFire(todayTimeWrapper: TimeWrapper, bzzz: Bzzz, exclusionStrategy: ExclusionStrategy): Boolean {
        if (exclusionStrategy.isExcluded(bzzz)) {
            return false
        }
        val bzzzTime = TimeWrapper(bzzz.dateBzzz)
        when (bzzz.alarm) {
            "ONCE" -> return isSameDate(todayTimeWrapper, bzzzTime)
            "REPEAT_DAY" -> return true
            "REPEAT_WEEK" -> return isSameWeekday(todayTimeWrapper, bzzzTime)
            "REPEAT_MONTH" -> {
                // Clamps to the month's last day: a reminder on the 31st fires on the 30th in a
                // 30-day month, and on the 28th or 29th in February.
                val maxMonthDay = todayTimeWrapper.calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                val bzzzDay = bzzzTime.dayOfMonth
                val isSame: Boolean
                if (bzzzDay >= maxMonthDay) {
                    isSame = todayTimeWrapper.dayOfMonth == maxMonthDay
                } else {
                    isSame = todayTimeWrapper.dayOfMonth == bzzzDay
                }
                return isSame
            }
            "REPEAT_YEAR" -> return isSameMonthDay(todayTimeWrapper, bzzzTime)
            "CUSTOM" -> {
                // Intervals of whole days fire on every n-th day counted from the reminder date
                if (bzzz.extraAlarmInterval != null && bzzz.extraAlarmInterval!! >= 24 * 60 && bzzz.extraAlarmInterval!! % (24 * 60) == 0) {
                    // Works on a copy, because bzzzTime shares dateBzzz and the setters below
                    // would otherwise change the reminder.
                    val offsetTime = TimeWrapper(bzzzTime)
                    offsetTime.setHour(todayTimeWrapper.hour)
                    offsetTime.setMinute(todayTimeWrapper.minute)
                    offsetTime.setSecond(todayTimeWrapper.second)

                    // offsetTime keeps the reminder's date but takes today's clock time, so the
                    // difference rounds to whole days, whatever the milliseconds or a daylight
                    // saving change between. Example: interval 4320 minutes (3 days),
                    // reminder on the 1st, today the 7th: the difference is -6, and -6 % 3 == 0,
                    // so it fires. Days before the reminder date match the same way.
                    val differenceTimeDays = Math.round((offsetTime.calendar.time.time - todayTimeWrapper.calendar.time.time) / (24.0 * 3600 * 1000))

                    // The condition above guarantees the step in days is at least 1, so the modulo
                    // never divides by zero.
                    return differenceTimeDays % (bzzz.extraAlarmInterval!! / (24 * 60)) == 0L
                } else {
                    return isSameDate(todayTimeWrapper, bzzzTime)
                }
            }
            "REPEAT_DAY_OF_WEEK" -> {
                return if (bzzz.extraDaysOfWeek != null) {
                    // extraDaysOfWeek holds JSON that is read into a DaysOfWeekHolder. A null flag
                    // counts as not selected.
                    val gson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .setPrettyPrinting()
                        .registerTypeAdapter(Calendar::class.java, CalendarAdapter())
                        .registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter())
                        .create()
                    val daysOfWeekHolder: DaysOfWeekHolder = gson.fromJson(bzzz.extraDaysOfWeek, DaysOfWeekHolder::class.java)

                    // A fresh GregorianCalendar built from the date fields gives Calendar's
                    // numbering, 1 for Sunday to 7 for Saturday, which the branches below follow.
                    val weekday = GregorianCalendar(
                            todayTimeWrapper.year, todayTimeWrapper.month, todayTimeWrapper.dayOfMonth).get(Calendar.DAY_OF_WEEK)

                    var shouldFire = false
                    when (weekday) {
                        1 -> shouldFire = if (daysOfWeekHolder.isSunday != null) daysOfWeekHolder.isSunday!! else shouldFire
                        2 -> shouldFire = if (daysOfWeekHolder.isMonday != null) daysOfWeekHolder.isMonday!! else shouldFire
                        3 -> shouldFire = if (daysOfWeekHolder.isTuesday != null) daysOfWeekHolder.isTuesday!! else shouldFire
                        4 -> shouldFire = if (daysOfWeekHolder.isWednesday != null) daysOfWeekHolder.isWednesday!! else shouldFire
                        5 -> shouldFire = if (daysOfWeekHolder.isThursday != null) daysOfWeekHolder.isThursday!! else shouldFire
                        6 -> shouldFire = if (daysOfWeekHolder.isFriday != null) daysOfWeekHolder.isFriday!! else shouldFire
                        7 -> shouldFire = if (daysOfWeekHolder.isSaturday != null) daysOfWeekHolder.isSaturday!! else shouldFire
                    }

                    shouldFire
                } else {
                    // With no days stored, it fires on the reminder's own weekday, as REPEAT_WEEK
                    // does.
                    isSameWeekday(todayTimeWrapper, bzzzTime)
                }
            }
        }
        return false
    }

    /**
     * Compares raw Calendar weekdays, 1 for Sunday to 7 for Saturday, each in its own Calendar's
     * zone.
     */
    fun isSameWeekday(todayTimeWrapper: TimeWrapper, timeWrapper: TimeWrapper): Boolean {
        return todayTimeWrapper.calendar.get(Calendar.DAY_OF_WEEK) == timeWrapper.calendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * Uses the same clamping as REPEAT_MONTH plus a month match, so a reminder on February 29th
     * fires on the 28th in years without a 29th.
     */
    fun isSameMonthDay(todayTimeWrapper: TimeWrapper, timeWrapper: TimeWrapper): Boolean {
        val maxMonthDay = todayTimeWrapper.calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        val bzzzDay = timeWrapper.dayOfMonth
        var isSame: Boolean
        if (bzzzDay >= maxMonthDay) {
            isSame = todayTimeWrapper.dayOfMonth == maxMonthDay
        } else {
            isSame = todayTimeWrapper.dayOfMonth == bzzzDay
        }
        isSame = isSame and (timeWrapper.month == todayTimeWrapper.month)
        return isSame
    }

    /**
     * Each of these reads one fractional-hour preference and returns the wait from nowTimeWrapper
     * to that time through getMillisToTime.
     */
    fun getMillisToMorning(context: Context, nowTimeWrapper: TimeWrapper): Long =
            getMillisToTime(Prefs.Settings2(context).morningTimeHours, nowTimeWrapper)

    fun getMillisToAfternoon(context: Context, nowTimeWrapper: TimeWrapper): Long =
            getMillisToTime(Prefs.Settings2(context).lunchTimeHours, nowTimeWrapper)

    fun getMillisToEvening(context: Context, nowTimeWrapper: TimeWrapper): Long =
            getMillisToTime(Prefs.Settings2(context).eveningTimeHours, nowTimeWrapper)

    private fun getMillisToTime(time: Float, nowTimeWrapper: TimeWrapper): Long {
        val hour = nowTimeWrapper.hour
        val minute = nowTimeWrapper.minute
        val targetHour = time.toInt()
        val hoursLeft = targetHour - hour
        // The preference is in fractional hours. Example: target 8.5 at 7:45 gives (30 - 45) *
        // 60000 + 1 * 3600000 = 2700000 ms. A target not ahead today wraps to the next day, so
        // 20:00 gives 30 min - 12 h + 24 h = 12 h 30 min. Seconds are ignored.
        val millisLeft = (((time - targetHour) * 60f).toInt() - minute) * MINUTE_IN_MILLIS + hoursLeft * HOUR_IN_MILLIS
        // A target equal to the current minute gives 0 and so waits a full day. Only one day is
        // ever added.
        return if (millisLeft <= 0) millisLeft + DAY_IN_MILLIS else millisLeft
    }

    /**
     * Both formats are created on the first call, whichever fullLine asks for, using that call's
     * locale. Later calls return the same shared instances. Short uses the abbreviated weekday and
     * long the full name, each arranged by the locale's best pattern.
     */
    fun getDayFormat(context: Context, fullLine: Boolean): SimpleDateFormat {
        if (shortDayFormat == null) {
            synchronized(shortDayLock) {
                if (shortDayFormat == null) {
                    shortDayFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(context.resources.getConfiguration().locale,
                            "EE d MMM"), context.resources.getConfiguration().locale)
                }
            }
        }

        if (longDayFormat == null) {
            synchronized(longDayLock) {
                if (longDayFormat == null) {
                    longDayFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(context.resources.getConfiguration().locale,
                            "EEEE d MMM"), context.resources.getConfiguration().locale)
                }
            }
        }

        val defFormat: SimpleDateFormat
        if (fullLine) {
            defFormat = longDayFormat ?: SimpleDateFormat("EE d MMM", context.resources.getConfiguration().locale)
        } else {
            defFormat = shortDayFormat ?: SimpleDateFormat("EE d MMM", context.resources.getConfiguration().locale)
        }
        return defFormat
    }

    /**
     * Returns a new instance on each call, so callers never share it. The lock covers only
     * construction.
     */
    fun createIsoFormat(): SimpleDateFormat {
        synchronized(isoFormatLock) {
            return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        }
    }

    /**
     * Android's time format follows the user's 12/24-hour setting and the device locale.
     */
    private fun getCustomTimeFormat(context: Context): java.text.DateFormat {
        return DateFormat.getTimeFormat(context)
    }

    /**
     * Sorts in place, earliest first. Ties keep their order because Collections.sort is stable.
     */
    fun sortByDate(bzzzList: MutableList<Bzzz>) {
        Collections.sort(bzzzList, BzzzDateComparator)
    }

    /**
     * Returns seven labels starting at startOfWeek: 0 puts Sunday first, 1 puts Monday first and 6
     * puts Saturday first, matching the numbering of TimeWrapper.dayOfWeek. Each name comes from
     * formatting a date with weekdayFormat, such as "EEE". Any other startOfWeek returns the
     * single-letter placeholders unchanged.
     */
    fun getWeekdayLabels(startOfWeek: Int, context: Context, weekdayFormat: String,
                         convertToUpperCase: Boolean): Array<String> {
        val weekdaysLabels = arrayOf("S", "M", "T", "W", "T", "F", "S")

        // Setting DAY_OF_WEEK moves within this calendar's current week. Only the weekday of the
        // result is read, so which week is used does not matter.
        val calendar = GregorianCalendar(context.resources.getConfiguration().locale)
        val sdf = SimpleDateFormat(weekdayFormat, context.resources.getConfiguration().locale)

        if (startOfWeek == 0) {  // 0 is sunday, 6 is saturday
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
            if (convertToUpperCase) {
                weekdaysLabels[0] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[0] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            if (convertToUpperCase) {
                weekdaysLabels[1] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[1] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY)
            if (convertToUpperCase) {
                weekdaysLabels[2] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[2] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY)
            if (convertToUpperCase) {
                weekdaysLabels[3] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[3] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY)
            if (convertToUpperCase) {
                weekdaysLabels[4] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[4] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY)

            if (convertToUpperCase) {
                weekdaysLabels[5] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[5] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)

            if (convertToUpperCase) {
                weekdaysLabels[6] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[6] = sdf.format(calendar.time)
            }
        } else if (startOfWeek == 1) {  // 0 is sunday, 6 is saturday
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
            if (convertToUpperCase) {
                weekdaysLabels[6] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[6] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            if (convertToUpperCase) {
                weekdaysLabels[0] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[0] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY)
            if (convertToUpperCase) {
                weekdaysLabels[1] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[1] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY)
            if (convertToUpperCase) {
                weekdaysLabels[2] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[2] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY)
            if (convertToUpperCase) {
                weekdaysLabels[3] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[3] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY)
            if (convertToUpperCase) {
                weekdaysLabels[4] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[4] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
            if (convertToUpperCase) {
                weekdaysLabels[5] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[5] = sdf.format(calendar.time)
            }
        } else if (startOfWeek == 6) { // 0 is sunday, 6 is saturday
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
            if (convertToUpperCase) {
                weekdaysLabels[1] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[1] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            if (convertToUpperCase) {
                weekdaysLabels[2] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[2] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY)
            if (convertToUpperCase) {
                weekdaysLabels[3] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[3] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY)
            if (convertToUpperCase) {
                weekdaysLabels[4] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[4] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY)
            if (convertToUpperCase) {
                weekdaysLabels[5] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[5] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY)
            if (convertToUpperCase) {
                weekdaysLabels[6] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[6] = sdf.format(calendar.time)
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)

            if (convertToUpperCase) {
                weekdaysLabels[0] = sdf.format(calendar.time).toUpperCase()
            } else {
                weekdaysLabels[0] = sdf.format(calendar.time)
            }
        }

        return weekdaysLabels
    }

    /**
     * Flags weekend slots in the same order getWeekdayLabels uses for the same startOfWeek.
     * Saturday and Sunday sit at indexes 6 and 0, 5 and 6, or 0 and 1. Any other value leaves
     * every flag false.
     */
    fun getWeekendDays(startOfWeek: Int): BooleanArray {
        val weekendDays = BooleanArray(7)
        for (i in 0..6) {
            weekendDays[i] = false
        }

        if (startOfWeek == 0) {  // 0 is sunday, 6 is saturday
            weekendDays[0] = true
            weekendDays[6] = true
        } else if (startOfWeek == 1) {  // 0 is sunday, 6 is saturday
            weekendDays[5] = true
            weekendDays[6] = true
        } else if (startOfWeek == 6) { // 0 is sunday, 6 is saturday
            weekendDays[0] = true
            weekendDays[1] = true
        }

        return weekendDays
    }
}
