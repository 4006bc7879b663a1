/*
 * Turns a JSON sync response into content provider writes and applies them as one batch under the
 * authority given at construction. A subclass supplies buildOperations, which parses the text,
 * typically with the shared gson, and can fill each operation's values through addBzzzValues;
 * applyBatch runs it and then hands the whole list to ContentResolver.applyBatch. Bad JSON and
 * errors the subclass raises leave as HandlerException, while provider failures leave as
 * RuntimeException.
 */
package app.remote

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.OperationApplicationException
import android.os.RemoteException
import app.date.DateUtils
import app.date.HashUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.cytatro.io.HandlerException
import com.cytatro.io.model.Bzzz
import com.google.gson.JsonSyntaxException
import java.util.Calendar
import java.util.GregorianCalendar

abstract class BzzzSyncHandler(@JvmField val mAuthority: String) {

    @JvmField
    var gson: Gson

    init {
        val builder = GsonBuilder()
        // Plain Date fields use year-month-day, a literal T, then hours, minutes and seconds, with
        // no zone or fraction.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        builder.setPrettyPrinting()
        // Gson matches registerTypeAdapter by exact type, so Calendar and GregorianCalendar each
        // need their own registration for fields declared as either.
        builder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
        builder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
        gson = builder.create()
    }

    /**
     * The batch is only sent once buildOperations has built the full list, so a parse failure
     * applies nothing.
     */
    fun applyBatch(source: String, resolver: ContentResolver): Array<ContentProviderResult> {
        var results: Array<ContentProviderResult> = emptyArray()
        try {
            val operations = buildOperations(source, resolver)
            results = resolver.applyBatch(mAuthority, operations)
        } catch (e: HandlerException) {
            // A HandlerException from buildOperations passes through unchanged, keeping its code.
            throw e
        } catch (e: RemoteException) {
            // Provider errors become unchecked exceptions rather than HandlerException codes.
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: JsonSyntaxException) {
            // Malformed JSON gets the same Int.MIN_VALUE code that RemoteExecutor uses for a body
            // that isn't a JSON object, so callers see both alike.
            throw HandlerException(Int.MIN_VALUE.toString(), e)
        }
        return results
    }

    /**
     * Receives the trimmed body, already checked by RemoteExecutor to begin with an opening brace
     * and end with a closing one.
     */
    abstract fun buildOperations(json: String, resolver: ContentResolver): ArrayList<ContentProviderOperation>

    companion object {
        // Copies a Bzzz into the builder's values by column name; a column given null is cleared,
        // while a column never set is left out of the values.
        @JvmStatic
        fun addBzzzValues(builder: ContentProviderOperation.Builder, bzzz: Bzzz) {
            builder.withValue("bzzz_id", bzzz.bzzzId)

            // A missing user or creator leaves user_id or author_id out entirely instead of
            // writing null.
            if (bzzz.user != null)
                builder.withValue("user_id", bzzz.user!!.userId)
            if (bzzz.creator != null)
                builder.withValue("author_id", bzzz.creator!!.userId)

            builder.withValue("date_created",
                    DateUtils.TimeWrapper(bzzz.dateCreated).toIsoString())

            builder.withValue("date_bzzz",
                    DateUtils.TimeWrapper(bzzz.dateBzzz).toIsoString())

            if (bzzz.dateBzzzSnoozed != null)
                builder.withValue("date_bzzz_snoozed",
                        DateUtils.TimeWrapper(bzzz.dateBzzzSnoozed!!).toIsoString())
            else
                builder.withValue("date_bzzz_snoozed", null)


            if (bzzz.dateBirth != null)
                builder.withValue("date_birth",
                        DateUtils.TimeWrapper(bzzz.dateBirth!!).toIsoString())
            else
                builder.withValue("date_birth", null)

            builder.withValue("in_advance_interval", bzzz.inAdvanceInterval)
            builder.withValue("alarm", bzzz.alarm)

            // Counts and intervals of zero or less are stored as null: extraAlarmTimes of 0 writes
            // null, while 3 writes 3.
            if (bzzz.extraAlarmInterval != null && bzzz.extraAlarmInterval!! > 0)
                builder.withValue("extra_alarm_interval", bzzz.extraAlarmInterval)
            else
                builder.withValue("extra_alarm_interval", null)

            if (bzzz.extraAlarmTimes != null && bzzz.extraAlarmTimes!! > 0)
                builder.withValue("extra_alarm_times", bzzz.extraAlarmTimes)
            else
                builder.withValue("extra_alarm_times", null)

            if (bzzz.extraAlarmInterval2 != null && bzzz.extraAlarmInterval2!! > 0)
                builder.withValue("extra_alarm_interval2", bzzz.extraAlarmInterval2)
            else
                builder.withValue("extra_alarm_interval2", null)

            if (bzzz.extraAlarmTimes2 != null && bzzz.extraAlarmTimes2!! > 0)
                builder.withValue("extra_alarm_times2", bzzz.extraAlarmTimes2)
            else
                builder.withValue("extra_alarm_times2", null)

            if (bzzz.extraAlarmData != null)
                builder.withValue("extra_alarm_data", bzzz.extraAlarmData)
            else
                builder.withValue("extra_alarm_data", null)

            // An empty value and a missing one end up as the same null column.
            if (bzzz.extraDaysOfWeek != null && bzzz.extraDaysOfWeek!!.isNotEmpty())
                builder.withValue("extra_days_of_week", bzzz.extraDaysOfWeek)
            else
                builder.withValue("extra_days_of_week", null)

            builder.withValue("desc", bzzz.description)
            builder.withValue("status", bzzz.status)
            builder.withValue("status_data", bzzz.statusData)
            builder.withValue("color", bzzz.colorId)
            builder.withValue("sound", bzzz.sound)
            builder.withValue("sound_data", bzzz.soundData)

            if (bzzz.extraUri != null && bzzz.extraUri!!.isNotEmpty())
                builder.withValue("extra_uri", bzzz.extraUri)
            else
                builder.withValue("extra_uri", null)

            if (bzzz.extraAction != null && bzzz.extraAction!!.isNotEmpty())
                builder.withValue("extra_action", bzzz.extraAction)
            else
                builder.withValue("extra_action", null)

            if (bzzz.extraData1 != null && bzzz.extraData1!!.isNotEmpty())
                builder.withValue("extra_data1", bzzz.extraData1)
            else
                builder.withValue("extra_data1", null)

            if (bzzz.extraData2 != null && bzzz.extraData2!!.isNotEmpty())
                builder.withValue("extra_data2", bzzz.extraData2)
            else
                builder.withValue("extra_data2", null)

            if (bzzz.extraData3 != null && bzzz.extraData3!!.isNotEmpty())
                builder.withValue("extra_data3", bzzz.extraData3)
            else
                builder.withValue("extra_data3", null)

            // Every row written here is marked local false and synced true.
            builder.withValue("local", false)
            builder.withValue("synced", true)
        }
    }
}
