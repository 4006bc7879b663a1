package app.remote

import a.f.e.k
import a.f.e.l
import android.os.Bundle
import app.date.HashUtils
import java.util.Calendar
import java.util.GregorianCalendar

abstract class JsonBundleHandler {

    @JvmField
    var gson: k

    init {
        val builder = l()
        // This setup matches BzzzSyncHandler, so both parse server dates the same way.
        builder.h = "yyyy-MM-dd'T'HH:mm:ss"
        builder.n = true
        builder.a(Calendar::class.java, HashUtils.CalendarAdapter())
        builder.a(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
        gson = builder.a()
    }

    abstract fun toBundle(json: String): Bundle
}
