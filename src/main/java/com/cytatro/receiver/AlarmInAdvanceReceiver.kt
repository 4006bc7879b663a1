/*
 * Routes an "action_alarm_in_advance" broadcast to AlarmInAdvanceService. buildPendingIntent
 * serializes a Bzzz to JSON and stores it in the "extra_bzzz" extra of an explicit broadcast aimed
 * at this receiver. When that broadcast fires, onReceive uses buildServiceIntent to copy its
 * extras and data into a service intent, then starts the service. The Gson date format and
 * Calendar adapters set here decide the JSON shape that the service side has to read.
 */
package com.cytatro.receiver

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.legacy.content.WakefulBroadcastReceiver
import app.date.HashUtils.CalendarAdapter
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.service.AlarmInAdvanceService
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.GregorianCalendar

class AlarmInAdvanceReceiver() : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // From API 26 (O) the service is started as a foreground service. On older versions
        // startWakefulService starts it while holding a wake lock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(buildServiceIntent(context, intent))
        } else {
            startWakefulService(context, buildServiceIntent(context, intent))
        }
    }

    companion object {
        private val TAG = AlarmInAdvanceReceiver::class.java.simpleName

        fun buildPendingIntent(context: Context, 
                bzzz: Bzzz): PendingIntent {
            val intent = Intent("com.cytatro.pro.action_alarm_in_advance")
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.component = ComponentName(context, AlarmInAdvanceReceiver::class.java)
            // Add uri with the bzzz id to the intent to make it unique
            val id = bzzz.id
            // With a null id no data URI is set, so all such intents match one another. Request
            // code 0 plus FLAG_CANCEL_CURRENT then makes each new one cancel the previous one.
            if (id != null) {
                intent.data = BzzzContract.buildBzzzUri(id.toString())
            }
            // Add extras
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            gsonBuilder.setPrettyPrinting()
            gsonBuilder.registerTypeAdapter(Calendar::class.java, CalendarAdapter())
            gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter())
            val gson = gsonBuilder.create()
            val json = gson.toJson(bzzz)
            intent.putExtra("extra_bzzz", json)
            // Make the pending intent
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT)
        }

        /**
        Builds the service intent from the intent received by [onReceive].
        @param context The context
        @param intent The received intent
        @return intent for the service
        */
        fun buildServiceIntent(context: Context, 
                intent: Intent): Intent {
            val serviceIntent = Intent(context, AlarmInAdvanceService::class.java)
            // Extras and data are copied but the action is not, so the service gets the JSON bzzz
            // and the id URI.
            serviceIntent.putExtras(intent)
            serviceIntent.data = intent.data
            return serviceIntent
        }
    }
}
