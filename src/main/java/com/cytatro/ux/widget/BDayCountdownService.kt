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
    override fun onHandleWork(intent: Intent) {
        updateWidgets(this)
    }

    companion object {

        private val TAG = BDayCountdownService::class.java.simpleName

        fun start(context: Context) {
            JobIntentService.enqueueWork(context, BDayCountdownService::class.java, 3, Intent(context, BDayCountdownService::class.java))
        }

        fun updateWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, BDayCountdownWidget::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

            for (i in appWidgetIds.indices) {
                val intent = Intent(context, BDayDetailsActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val bzzz = BDayDetailsActivity.createBirthdayBzzz(context, DateUtils.TimeWrapper())

                // write the JSON to a string
                val builder8 = GsonBuilder()
                builder8.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                builder8.setPrettyPrinting()
                builder8.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                builder8.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                val gsonBody = builder8.create()
                val eventJson = gsonBody.toJson(bzzz)

                intent.putExtra("extra_bzzz", eventJson)

                val requestID = (System.currentTimeMillis() % 10000).toInt()
                val pIntent = PendingIntent.getActivity(context, requestID, intent, 0)

                val s2 = Prefs.Settings2(context)
                val appWidgetTheme = s2.getAppWidgetTheme(appWidgetIds[i])

                val contentResolver = context.contentResolver
                val cursorBzzz = contentResolver.query(BzzzContract.bzzzUri, null, "date_birth is not null and date_birth!=''", null, null)
                val bzzzList = ArrayList<Bzzz>()
                if (cursorBzzz != null && cursorBzzz.moveToFirst()) {
                    do {
                        bzzzList.add(Bzzz(cursorBzzz))
                    } while (cursorBzzz.moveToNext())
                }

                DateUtils.sortByDate(bzzzList)
                cursorBzzz?.close()

                val blank = bzzzList.size == 0
                val layout = if (blank) appWidgetTheme.bdayCountdownBlankWidgetLayout else appWidgetTheme.bdayCountdownWidgetLayout

                val views = RemoteViews(context.packageName, layout)

                if (bzzzList.size == 0) {
                    views.setOnClickPendingIntent(R.id.image1, pIntent)
                } else {

                    val bzzz1 = bzzzList[0]
                    val bDayIntent = Intent(context, BDayDetailsActivity::class.java)
                    bDayIntent.data = BzzzContract.buildBzzzUri(bzzz1.id!!.toString() + "")


                    // write the JSON to a string
                    val builder3 = GsonBuilder()
                    builder3.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    builder3.setPrettyPrinting()
                    builder3.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                    builder3.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                    val gson3 = builder3.create()


                    bDayIntent.putExtra("extra_bzzz", gson3.toJson(bzzz1))

                    bDayIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val detailsPIntent = PendingIntent.getActivity(context, (System.currentTimeMillis() % 10000).toInt(), bDayIntent, PendingIntent.FLAG_UPDATE_CURRENT)


                    val withBirth = DateUtils.TimeWrapper(bzzz1.dateBirth!!).isYearValid
                    val age = bzzz1.dateBzzz.get(Calendar.YEAR) - bzzz1.dateBirth!!.get(Calendar.YEAR)
                    val date = DateUtils.TimeWrapper(bzzz1.dateBirth!!).toDateString(context)

                    val today = Calendar.getInstance()
                    today[Calendar.HOUR_OF_DAY] = 0
                    today[Calendar.MINUTE] = 0
                    today[Calendar.SECOND] = 0
                    today[Calendar.MILLISECOND] = 0
                    val nowTime = today.time
                    val nowTimestamp = nowTime.time

                    // whole days from today's midnight to the next birthday
                    val bzzz1Time = bzzz1.dateBzzz.time
                    val werking = bzzz1Time.time - nowTimestamp
                    val depend = (werking / (1000 * 60 * 60 * 24)).toInt()

                    var countdown = ""
                    when (depend) {
                        0 ->
                            countdown = context.getString(R.string.today)
                        1 ->
                            countdown = context.getString(R.string.tomorrow)
                        else -> {
                            val textRemaining = context.resources.getQuantityString(R.plurals.x_days_left, depend,
                                    String.format("%d", depend))
                            countdown = textRemaining
                        }
                    }

                    views.setTextViewText(R.id.text1, bzzz1.description)
                    views.setTextViewText(R.id.text2, date)
                    views.setTextViewText(R.id.text3, countdown)

                    views.setViewVisibility(R.id.text4, if (withBirth) View.VISIBLE else View.GONE)
                    views.setViewVisibility(R.id.text5, if (withBirth) View.VISIBLE else View.GONE)

                    views.setTextViewText(R.id.text5, String.format("%d", age))

                    views.setOnClickPendingIntent(R.id.linear1, detailsPIntent)
                }

                views.setInt(R.id.image3, "setAlpha", s2.getAppWidgetAlpha(appWidgetIds[i]))
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetIds[i], views)
            }
        }
    }
}
