/*
 * Snoozes a list of Bzzz objects from a notification action. buildPendingIntent writes the list as
 * JSON, plus a minute count and a need-pro flag, into an explicit broadcast for this receiver.
 * onReceive reads them back with an identically configured Gson, so the date format and Calendar
 * adapters must stay the same on both sides. When the need-pro flag is set, onReceive opens
 * MainActivatedActivity instead and leaves the list untouched.
 */
package com.cytatro.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils.MINUTE_IN_MILLIS
import android.widget.Toast
import app.date.DateUtils
import app.date.HashUtils.CalendarAdapter
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.ux.MainActivatedActivity
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.GregorianCalendar

class NotificationSnoozeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, 
            intent: Intent) {
        // Is pro?
        val needPro = intent.getBooleanExtra(EXTRA_NEED_PRO, false)
        // Starting an activity from a receiver needs FLAG_ACTIVITY_NEW_TASK, and the return skips
        // all snooze handling.
        if (needPro) {
            val goProIntent = Intent(context, MainActivatedActivity::class.java)
            goProIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            goProIntent.putExtra("com.cytatro.EXTRA_MUTE", true)
            context.startActivity(goProIntent)
            Toast.makeText(context, context.getString(R.string.go_pro_title),
                    Toast.LENGTH_SHORT).show()
            return
        }
        // Get bzzz list
        val gsonBuilder = GsonBuilder()
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        gsonBuilder.setPrettyPrinting()
        gsonBuilder.registerTypeAdapter(Calendar::class.java, CalendarAdapter())
        gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter())
        val gson = gsonBuilder.create()
        // The TypeToken subclass keeps the List<Bzzz> element type, which Gson needs to build Bzzz
        // objects rather than generic maps.
        val listType = BzzzListTypeToken().type
        val bzzzList = gson.fromJson<List<Bzzz>>(intent.getStringExtra(EXTRA_BZZZ_LIST),
                listType)
        // A missing minutes extra falls back to 15, giving 15 × 60,000 = 900,000 ms below.
        val minutes = intent.getIntExtra(EXTRA_MINUTES, 15)
        // Mark all bzzz as not synced
        for (bzzz in bzzzList) {
            // synced is cleared on every item before the list is handed to snoozeAlarmsByMillis.
            bzzz.synced = false
        }
        // minutes is widened to Long before multiplying, so for example 30 minutes becomes
        // 1,800,000 ms.
        val snoozeMillis = minutes.toLong() * MINUTE_IN_MILLIS
        DateUtils.snoozeAlarmsByMillis(context, bzzzList, snoozeMillis, null)
        // The toast text formats the minute count, not the computed milliseconds.
        Toast.makeText(context, context.getString(R.string.snoozed_to_x,
                DateUtils.formatDuration(context, minutes)),
                Toast.LENGTH_LONG).show()
    }

    companion object {
        private val TAG = NotificationSnoozeReceiver::class.java.simpleName

        internal val EXTRA_MINUTES = "extra_minutes"
        /**
         * EXTRA_BZZZ_LIST is a var, so reassigning it changes the key for both writing and
         * reading.
         */
        var EXTRA_BZZZ_LIST = "extra_bzzz_list"
        val EXTRA_NEED_PRO = "extra_need_pro"

        /**
        Builds pending intent for snoozing the given bzzz list.
        */
        fun buildPendingIntent(context: Context, bzzzList: List<Bzzz>, 
                minutes: Int, needPro: Boolean): PendingIntent? {
            // Intent matching for pending intents ignores extras, so only the action, component,
            // minute-bearing data URI and request code tell two snooze intents apart.
            val intent = Intent("com.cytatro.pro.action_notification_snooze")
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.component = ComponentName(context, NotificationSnoozeReceiver::class.java)
            // Add uri with number of minutes in it to make the pending intent unique
            intent.data = Uri.parse("notification-snooze-receiver-data:" + minutes)
            // Add extras
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            gsonBuilder.setPrettyPrinting()
            gsonBuilder.registerTypeAdapter(Calendar::class.java, CalendarAdapter())
            gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter())
            val gson = gsonBuilder.create()
            // With FLAG_UPDATE_CURRENT, a matching existing pending intent gets this JSON list in
            // place of its older one.
            intent.putExtra(EXTRA_BZZZ_LIST, gson.toJson(bzzzList))
            intent.putExtra(EXTRA_MINUTES, minutes)
            intent.putExtra(EXTRA_NEED_PRO, needPro)
            // Build pending intent
            var pendingIntent: PendingIntent? = null
            // The request code is in 0..9999 and repeats every 10,000 ms: two actions of the same
            // minutes built in the same millisecond share one pending intent, updated rather than
            // cancelled. If getBroadcast throws, this returns null.
            try {
                // sometimes a RuntimeException occurs
                pendingIntent = PendingIntent.getBroadcast(context,
                        (System.currentTimeMillis() % 10000).toInt(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
            } catch (e: RuntimeException) {
            }

            return pendingIntent
        }
    }
}
