/*
 * Redraws every birthday countdown widget instance, either from a background JobIntentService job
 * or directly from the widget provider. For each widget id it loads reminders that have a birth
 * date, sorts them and shows the first with its date, a day countdown and, when the birth year is
 * known, the age. With no such reminder it switches to the blank layout, whose image opens a new
 * birthday in BDayDetailsActivity.
 */
package com.cytatro.ux.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.JobIntentService
import app.date.DateUtils
import app.date.HashUtils
import app.date.Prefs
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.ux.BDayDetailsActivity
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.GregorianCalendar

class BDayCountdownService : JobIntentService() {
    /**
     * This runs on the JobIntentService worker thread, so the provider query in updateWidgets
     * stays off the main thread.
     */
    override fun onHandleWork(intent: Intent) {
        updateWidgets(this)
    }

    companion object {

        private val TAG = BDayCountdownService::class.java.simpleName

        fun start(context: Context) {
            // Job id 3 must stay the same for every enqueue of this service class, because
            // JobIntentService requires one id per class.
            JobIntentService.enqueueWork(context, BDayCountdownService::class.java, 3, Intent(context, BDayCountdownService::class.java))
        }

        fun updateWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, BDayCountdownWidget::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

            for (i in appWidgetIds.indices) {
                // This intent is only the click target of the blank layout, and it carries a fresh
                // birthday reminder for the current time.
                val intent = Intent(context, BDayDetailsActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val bzzz = BDayDetailsActivity.createBirthdayBzzz(context, DateUtils.TimeWrapper())

                // write the JSON to a string
                val gsonBuilder = GsonBuilder()
                gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                gsonBuilder.setPrettyPrinting()
                // Gson matches adapters registered this way by exact type, so both Calendar and
                // GregorianCalendar are registered to cover the declared and runtime field types.
                gsonBuilder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                val gson = gsonBuilder.create()
                val eventJson = gson.toJson(bzzz)

                intent.putExtra("extra_bzzz", eventJson)

                // Request codes fall in 0..9999 and are derived from the clock; for example, a
                // time ending in 1234567 gives 4567.
                val requestID = (System.currentTimeMillis() % 10000).toInt()
                val pendingIntent = PendingIntent.getActivity(context, requestID, intent, 0)

                val settings = Prefs.Settings2(context)
                val appWidgetTheme = settings.getAppWidgetTheme(appWidgetIds[i])

                val contentResolver = context.contentResolver
                // The selection drops rows whose date_birth is null or empty, so every loaded
                // reminder has a birth date, which the later dateBirth!! calls rely on.
                val cursor = contentResolver.query(BzzzContract.bzzzUri, null, "date_birth is not null and date_birth!=''", null, null)
                val bzzzList = ArrayList<Bzzz>()
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        bzzzList.add(Bzzz(cursor))
                    } while (cursor.moveToNext())
                }

                // The first element after this sort is taken as the next birthday.
                DateUtils.sortByDate(bzzzList)
                cursor?.close()

                val blank = bzzzList.size == 0
                val layout = if (blank) appWidgetTheme.bdayCountdownBlankWidgetLayout else appWidgetTheme.bdayCountdownWidgetLayout

                val views = RemoteViews(context.packageName, layout)

                if (bzzzList.size == 0) {
                    views.setOnClickPendingIntent(R.id.image1, pendingIntent)
                } else {

                    // The details intent carries a data URI built from the reminder id as well as
                    // the reminder's JSON.
                    val nextBirthday = bzzzList[0]
                    val bDayIntent = Intent(context, BDayDetailsActivity::class.java)
                    bDayIntent.data = BzzzContract.buildBzzzUri(nextBirthday.id!!.toString())


                    // write the JSON to a string
                    val detailsGsonBuilder = GsonBuilder()
                    detailsGsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    detailsGsonBuilder.setPrettyPrinting()
                    detailsGsonBuilder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                    detailsGsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                    val detailsGson = detailsGsonBuilder.create()


                    bDayIntent.putExtra("extra_bzzz", detailsGson.toJson(nextBirthday))

                    bDayIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                    // PendingIntent, so a reused request code still carries the current reminder
                    // JSON.
                    val detailsPendingIntent = PendingIntent.getActivity(context, (System.currentTimeMillis() % 10000).toInt(), bDayIntent, PendingIntent.FLAG_UPDATE_CURRENT)


                    val withBirth = DateUtils.TimeWrapper(nextBirthday.dateBirth!!).isYearValid
                    // The age is the year of the next occurrence minus the birth year, so a birth
                    // year 35 years earlier shows 35.
                    val age = nextBirthday.dateBzzz.get(Calendar.YEAR) - nextBirthday.dateBirth!!.get(Calendar.YEAR)
                    val date = DateUtils.TimeWrapper(nextBirthday.dateBirth!!).toDateString(context)

                    // Today is truncated to local midnight so that the difference counts calendar
                    // days rather than hours from now.
                    val today = Calendar.getInstance()
                    today[Calendar.HOUR_OF_DAY] = 0
                    today[Calendar.MINUTE] = 0
                    today[Calendar.SECOND] = 0
                    today[Calendar.MILLISECOND] = 0
                    val nowTime = today.time
                    val nowTimestamp = nowTime.time

                    // whole days from today's midnight to the next birthday
                    val nextBirthdayTime = nextBirthday.dateBzzz.time
                    val millisLeft = nextBirthdayTime.time - nowTimestamp
                    // Integer division drops partial days: an occurrence 2 days and 9 hours ahead
                    // gives 2. An occurrence at today's midnight gives 0, shown as today, and 1 is
                    // shown as tomorrow.
                    val daysLeft = (millisLeft / android.text.format.DateUtils.DAY_IN_MILLIS).toInt()

                    var countdown = ""
                    when (daysLeft) {
                        0 ->
                            countdown = context.getString(R.string.today)
                        1 ->
                            countdown = context.getString(R.string.tomorrow)
                        else -> {
                            val textRemaining = context.resources.getQuantityString(R.plurals.x_days_left, daysLeft,
                                    String.format("%d", daysLeft))
                            countdown = textRemaining
                        }
                    }

                    views.setTextViewText(R.id.text1, nextBirthday.description)
                    views.setTextViewText(R.id.text2, date)
                    views.setTextViewText(R.id.text3, countdown)

                    // The birth-year and age views are shown only when the stored birth year is
                    // valid, but text5 still receives the age either way.
                    views.setViewVisibility(R.id.text4, if (withBirth) View.VISIBLE else View.GONE)
                    views.setViewVisibility(R.id.text5, if (withBirth) View.VISIBLE else View.GONE)

                    views.setTextViewText(R.id.text5, String.format("%d", age))

                    views.setOnClickPendingIntent(R.id.linear1, detailsPendingIntent)
                }

                // This runs for both the blank and the filled layout, with the alpha read per
                // widget id.
                views.setInt(R.id.image3, "setAlpha", settings.getAppWidgetAlpha(appWidgetIds[i]))
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetIds[i], views)
            }
        }
    }
}
