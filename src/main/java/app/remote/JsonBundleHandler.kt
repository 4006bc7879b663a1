/*
 * Base for handlers that parse a JSON response into a Bundle, using a Gson set up like
 * BzzzSyncHandler's, with the same date pattern and Calendar adapters.
 */
package app.remote

import android.os.Bundle
import app.date.HashUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.GregorianCalendar

abstract class JsonBundleHandler {

    @JvmField
    var gson: Gson

    init {
        val builder = GsonBuilder()
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        builder.setPrettyPrinting()
        builder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
        builder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
        gson = builder.create()
    }

    abstract fun toBundle(json: String): Bundle
}
