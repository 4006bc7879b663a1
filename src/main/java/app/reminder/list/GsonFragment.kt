package app.reminder.list

import a.f.e.k
import a.f.e.l
import androidx.fragment.app.Fragment
import app.date.HashUtils
import java.util.Calendar
import java.util.GregorianCalendar

open class GsonFragment : Fragment() {

    companion object {
        /**
         * The getter builds a fresh instance on each access; hold it locally when used repeatedly.
         */
        val deserializeGson: k get() {
            val gsonBuilder = l()
            gsonBuilder.h = "yyyy-MM-dd'T'HH:mm:ss"
            gsonBuilder.n = true
            gsonBuilder.a(Calendar::class.java, HashUtils.CalendarAdapter())
            gsonBuilder.a(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
            return gsonBuilder.a()
        }
    }
}
