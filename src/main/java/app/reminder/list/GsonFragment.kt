/*
 * Base fragment that exposes a shared Gson configuration for reading JSON.
 */
package app.reminder.list

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import androidx.fragment.app.Fragment
import app.date.HashUtils
import java.util.Calendar
import java.util.GregorianCalendar

open class GsonFragment : Fragment() {

    companion object {
        /**
         * A new Gson is built on every access, with the same date pattern, pretty printing and
         * Calendar adapters as ImmLeakFixActivity.toJson, keeping both sides in one format.
         */
        val deserializeGson: Gson get() {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            gsonBuilder.setPrettyPrinting()
            gsonBuilder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
            gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
            return gsonBuilder.create()
        }
    }
}
