/*
 * Represents one reminder. It can be built three ways: with defaults, as a copy of another
 * instance, or from a database cursor that reads named columns and parses ISO date strings into
 * Calendars. The companion object maps type constants to title resources. It also builds a display
 * title, which adds an age phrase when a birth date is set and otherwise falls back to the
 * description or a creation-time text. The alarm's start date is stored as JSON in extraAlarmData
 * and read back through Gson only when asked for.
 */
package com.cytatro.io.model

import com.google.gson.Gson
import android.content.Context
import android.database.Cursor
import app.date.DateUtils
import app.reminder.list.ReminderListAdapter
import com.cytatro.pro.R
import java.util.Calendar

/**
 * alarm holds one of the TYPE_ constants and status one of the STATUS_ constants; the other
 * required values are set by every constructor, while optional ones live in the nullable body
 * fields below.
 */
class Bzzz(
    var alarm: String,
    var status: String,
    var colorId: String,
    var dateCreated: Calendar,
    var dateBzzz: Calendar,
    var description: String,
    var synced: Boolean
) {

    /**
     * Retained only in source, so these markers document which constant set a String parameter
     * expects and are never read at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class BZType

    @Retention(AnnotationRetention.SOURCE)
    annotation class BZStatus;

    /**
     * Defaults are a one-time, new, unsynced reminder with color "0", an empty description, and
     * both dates set to the current moment.
     */
    constructor() : this(TYPE_ONCE, STATUS_NEW, "0", Calendar.getInstance(), Calendar.getInstance(), "", false)

    /**
     * Calendars and all other values are copied by reference, so mutating a date on the copy also
     * changes the source; user, creator and viewHolderType are not copied and stay null.
     */
    constructor(bzzz: Bzzz) : this(bzzz.alarm, bzzz.status, bzzz.colorId, bzzz.dateCreated, bzzz.dateBzzz, bzzz.description, bzzz.synced) {
        this.id = bzzz.id
        this.bzzzId = bzzz.bzzzId
        this.userId = bzzz.userId
        this.creatorId = bzzz.creatorId
        this.dateBzzzSnoozed = bzzz.dateBzzzSnoozed
        this.dateBirth = bzzz.dateBirth
        this.inAdvanceInterval = bzzz.inAdvanceInterval
        this.extraAlarmInterval = bzzz.extraAlarmInterval
        this.extraAlarmTimes = bzzz.extraAlarmTimes
        this.extraAlarmInterval2 = bzzz.extraAlarmInterval2
        this.extraAlarmTimes2 = bzzz.extraAlarmTimes2
        this.extraAlarmData = bzzz.extraAlarmData
        this.extraDaysOfWeek = bzzz.extraDaysOfWeek
        this.statusData = bzzz.statusData
        this.sound = bzzz.sound
        this.soundData = bzzz.soundData
        this.extraUri = bzzz.extraUri
        this.extraAction = bzzz.extraAction
        this.extraData1 = bzzz.extraData1
        this.extraData2 = bzzz.extraData2
        this.extraData3 = bzzz.extraData3
    }

    /**
     * Delegating to the no-argument constructor first gives every required field a value before
     * the cursor columns overwrite them.
     */
    constructor(cursor: Cursor) : this() {
        alarm = cursor.getString(cursor.getColumnIndex("alarm"))
        status = cursor.getString(cursor.getColumnIndex("status"))
        colorId = cursor.getString(cursor.getColumnIndex("color"))
        // getCalendar returns null for a missing, null or unparseable column, so both required
        // dates fall back to the current time instead.
        dateCreated = getCalendar(cursor, "date_created") ?: Calendar.getInstance()
        dateBzzz = getCalendar(cursor, "date_bzzz") ?: Calendar.getInstance()
        description = cursor.getString(cursor.getColumnIndex("desc")) ?: ""
        synced = getSynced(cursor)

        // The three id columns below are checked with isNull so a NULL cell stays null rather than
        // being read as a number.
        id = cursor.getLong(cursor.getColumnIndex("_id"))
        val bzzzIdIndex = cursor.getColumnIndex("bzzz_id")
        bzzzId = if (cursor.isNull(bzzzIdIndex)) null else cursor.getLong(bzzzIdIndex)
        val userIdIndex = cursor.getColumnIndex("user_id")
        userId = if (cursor.isNull(userIdIndex)) null else cursor.getLong(userIdIndex)
        val authorIdIndex = cursor.getColumnIndex("author_id")
        creatorId = if (cursor.isNull(authorIdIndex)) null else cursor.getLong(authorIdIndex)
        dateBzzzSnoozed = getCalendar(cursor, "date_bzzz_snoozed")
        dateBirth = getCalendar(cursor, "date_birth")
        inAdvanceInterval = cursor.getLong(cursor.getColumnIndex("in_advance_interval"))
        extraAlarmInterval = cursor.getInt(cursor.getColumnIndex("extra_alarm_interval"))
        extraAlarmInterval2 = cursor.getInt(cursor.getColumnIndex("extra_alarm_interval2"))
        extraAlarmTimes = cursor.getInt(cursor.getColumnIndex("extra_alarm_times"))
        extraAlarmTimes2 = cursor.getInt(cursor.getColumnIndex("extra_alarm_times2"))
        extraAlarmData = cursor.getString(cursor.getColumnIndex("extra_alarm_data"))
        extraDaysOfWeek = cursor.getString(cursor.getColumnIndex("extra_days_of_week"))
        statusData = cursor.getString(cursor.getColumnIndex("status_data"))
        sound = cursor.getString(cursor.getColumnIndex("sound"))
        soundData = cursor.getString(cursor.getColumnIndex("sound_data"))
        extraUri = cursor.getString(cursor.getColumnIndex("extra_uri"))
        extraAction = cursor.getString(cursor.getColumnIndex("extra_action"))
        extraData1 = cursor.getString(cursor.getColumnIndex("extra_data1"))
        extraData2 = cursor.getString(cursor.getColumnIndex("extra_data2"))
        extraData3 = cursor.getString(cursor.getColumnIndex("extra_data3"))
    }

    /**
     * Declared in the body rather than the primary constructor, so only the copy and cursor
     * constructors fill them; null means the value is absent.
     */
    var id: Long? = null
    var bzzzId: Long? = null
    var userId: Long? = null
    var creatorId: Long? = null
    var dateBzzzSnoozed: Calendar? = null
    var dateBirth: Calendar? = null
    var inAdvanceInterval: Long? = null
    var extraAlarmInterval: Int? = null
    var extraAlarmInterval2: Int? = null
    var extraAlarmTimes: Int? = null
    var extraAlarmTimes2: Int? = null
    var extraAlarmData: String? = null
    var extraDaysOfWeek: String? = null
    var statusData: String? = null
    var sound: String? = null
    var soundData: String? = null
    var extraUri: String? = null
    var extraAction: String? = null
    var extraData1: String? = null
    var extraData2: String? = null
    var extraData3: String? = null

    /**
     * Not read from the cursor nor copied, so whoever needs these must assign them after
     * construction.
     */
    var user: User? = null

    var creator: User? = null

    var viewHolderType: ReminderListAdapter.ViewHolderType? = null

    fun getExtraAlarmDataDateStart(gson: Gson): DateUtils.TimeWrapper? {
        val calendar = getExtraAlarmDataDateStartCalendar(gson)
        return if (calendar != null) DateUtils.TimeWrapper(calendar, true) else null
    }

    /**
     * Returns null when extraAlarmData is null or gson.fromJson gives null.
     */
    fun getExtraAlarmDataDateStartCalendar(gson: Gson): Calendar? {
        // A local copy of the mutable property lets Kotlin smart-cast it to non-null for the
        // fromJson call.
        val extraAlarmData = extraAlarmData
        if (extraAlarmData != null) {
            // Gson parse errors on malformed JSON are not caught here and reach the caller.
            val alarmData: AlarmData? = gson.fromJson(extraAlarmData, AlarmData::class.java)
            return alarmData?.dateStart
        }
        return null
    }

    class AlarmData {
        var dateStart: Calendar? = null
    }

    companion object {

        val TAG: String = Bzzz::class.java.simpleName

        const val TYPE_REPEAT_YEAR = "REPEAT_YEAR"

        const val TYPE_CUSTOM = "CUSTOM"

        const val TYPE_REPEAT_MONTH = "REPEAT_MONTH"

        const val TYPE_REPEAT_WEEK = "REPEAT_WEEK"

        const val TYPE_REPEAT_DAY_OF_WEEK = "REPEAT_DAY_OF_WEEK"

        const val TYPE_REPEAT_DAY = "REPEAT_DAY"

        const val TYPE_ONCE = "ONCE"

        const val STATUS_SNOOZED = "SNOOZED"

        const val STATUS_BZING = "BZZZING"

        const val STATUS_DISMISSED = "DISMISSED"

        const val STATUS_NEW = "NEW"

        /**
         * Unknown or misspelled type strings fall through to R.string.none rather than failing.
         */
        fun getBZTypeTitle(@BZType type: String): Int {
            when (type) {
                TYPE_ONCE -> return R.string.once
                TYPE_REPEAT_DAY_OF_WEEK -> return R.string.days_of_week
                TYPE_REPEAT_DAY -> return R.string.every_day
                TYPE_REPEAT_WEEK -> return R.string.every_week
                TYPE_REPEAT_MONTH -> return R.string.every_month
                TYPE_REPEAT_YEAR -> return R.string.every_year
                TYPE_CUSTOM -> return R.string.custom
            }
            return R.string.none
        }

        /**
         * JvmOverloads gives Java callers a version without currentTime, which then uses the
         * reminder date's year.
         */
        @JvmOverloads
        fun getBZTitle(context: Context, bzzz: Bzzz, currentTime: DateUtils.TimeWrapper? = null): String {
            val dateBirth = bzzz.dateBirth
            return if (dateBirth != null) {
                val timeWrapperBirth = DateUtils.TimeWrapper(dateBirth)
                val reminderYear = currentTime?.year ?: bzzz.dateBzzz.get(Calendar.YEAR)
                val birthYear = dateBirth.get(Calendar.YEAR)
                // Age is a plain difference of calendar years, so month and day are ignored: a
                // birth year 30 below the reminder year yields 30 even before the birthday.
                val age = reminderYear - birthYear

                val sb = StringBuilder(
                    bzzz.description
                )
                // The age phrase is added only when the birth date's year is flagged valid, so a
                // birthday without a year shows just the description.
                if (timeWrapperBirth.isYearValid) {
                    sb.append(",").append(" ").append(context.resources
                        .getQuantityString(R.plurals.x_years_old, age, String.format("%d", age)))
                }
                sb.toString()
            } else {
                getReminderTitle(context, bzzz)
            }
        }

        /**
         * A fresh Calendar is used on each call and any parse exception is swallowed, so every
         * failure path ends in null.
         */
        private fun getCalendar(cursor: Cursor, column: String): Calendar? {
            val index = cursor.getColumnIndex(column)
            if (index > -1) {
                cursor.getString(index)?.let {
                    try {
                        val calendar = Calendar.getInstance()
                        val date = DateUtils.createIsoFormat().parse(it)
                        if (date != null) {
                            calendar.time = date
                            return calendar
                        }
                    } catch (e: Exception) {
                        // NOP
                    }
                }
            }
            return null
        }

        private fun getSynced(cursor: Cursor): Boolean {
            val syncedValue = cursor.getString(cursor.getColumnIndex("synced"))
            // Only "true" in any letter case or "1" count as synced; null, "0" or any other text
            // gives false.
            return syncedValue != null && syncedValue.equals(java.lang.Boolean.TRUE.toString(), ignoreCase = true) ||
                    syncedValue != null && syncedValue.equals("1", ignoreCase = true)
        }

        /**
         * A non-empty description is returned unchanged; an empty one is replaced by a text built
         * from the creation day and time.
         */
        private fun getReminderTitle(context: Context, bzzz: Bzzz): String {
            val createdTime = DateUtils.TimeWrapper(bzzz.dateCreated)
            return bzzz.description.let {
                if (it.isEmpty()) {
                    context.getString(
                        R.string.blank_set_x_at_x,
                        createdTime.formatRelativeDay(context),
                        createdTime.formatCustomTime(context))
                } else it
            }
        }

    }
}
