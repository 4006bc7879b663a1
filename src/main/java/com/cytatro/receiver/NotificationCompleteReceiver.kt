package com.cytatro.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.date.HashUtils.CalendarAdapter
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.LocalService
import com.cytatro.ux.MainActivatedActivity
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.GregorianCalendar

class NotificationCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, 
            intent: Intent) {
        // Is pro?
        val needPro = intent.getBooleanExtra(EXTRA_NEED_PRO, false)
        // Pro-only action: opens the main activity muted and leaves the bzzz unchanged. NEW_TASK
        // is needed because a receiver context is not an activity.
        if (needPro) {
            val goProIntent = Intent(context, MainActivatedActivity::class.java)
            goProIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            goProIntent.putExtra("com.cytatro.EXTRA_MUTE", true)
            context.startActivity(goProIntent)
            Toast.makeText(context, context.getString(R.string.go_pro_title),
                    Toast.LENGTH_SHORT).show()
            return
        }
        // Get bzzz
        val gsonBuilder = GsonBuilder()
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        gsonBuilder.setPrettyPrinting()
        gsonBuilder.registerTypeAdapter(Calendar::class.java, CalendarAdapter())
        gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter())
        val gson = gsonBuilder.create()
        // EXTRA_BZZZ must be present. Its Gson setup matches buildPendingIntent so dates and
        // calendars round-trip.
        val bzzz = gson.fromJson(intent.getStringExtra(EXTRA_BZZZ),
                Bzzz::class.java)
        // Status becomes DISMISSED and synced is cleared before saving through LocalService as a
        // one-item list.
        bzzz.status = "DISMISSED"
        bzzz.synced = false
        // Encapsulate bzzz to list
        val bzzzList = ArrayList<Bzzz>()
        bzzzList.add(bzzz)
        // Save the dismissed bzzz
        LocalService.updateBzzzs(context, null, -1, bzzzList)
    }

    companion object {
        private val TAG = NotificationCompleteReceiver::class.java.simpleName

        internal val EXTRA_BZZZ = "extra_bzzz"
        val EXTRA_NEED_PRO = "extra_need_pro"

        /**
        Builds pending intent for completing a bzzz.
        */
        fun buildPendingIntent(context: Context, bzzz: Bzzz, 
                needPro: Boolean): PendingIntent? {
            val intent = Intent("com.cytatro.pro.action_notification_complete")
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.component = ComponentName(context, NotificationCompleteReceiver::class.java)
            // Add uri
            val bzzzId = bzzz.id
            if (bzzzId != null) {
                // The id URI ties the intent to this bzzz. Without an id, only the request code
                // tells such intents apart.
                intent.data = BzzzContract.buildBzzzUri("" + bzzzId)
            }
            // Add extras
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            gsonBuilder.setPrettyPrinting()
            gsonBuilder.registerTypeAdapter(Calendar::class.java, CalendarAdapter())
            gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter())
            val gson = gsonBuilder.create()
            // The bzzz goes in as JSON, and onReceive parses it with the same Gson setup.
            intent.putExtra(EXTRA_BZZZ, gson.toJson(bzzz))
            intent.putExtra(EXTRA_NEED_PRO, needPro)
            // Build pending intent
            var pendingIntent: PendingIntent? = null
            // The request code is in 0..9999. For example, 1234567 ms gives 4567, so the codes
            // repeat every 10,000 ms: the phone and wear actions built in the same millisecond
            // share one pending intent, updated rather than cancelled. If getBroadcast throws, this
            // returns null and callers must handle it.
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
