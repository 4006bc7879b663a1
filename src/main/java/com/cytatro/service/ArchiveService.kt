package com.cytatro.service

import android.app.IntentService
import android.content.Intent
import android.text.format.DateUtils.DAY_IN_MILLIS
import androidx.legacy.content.WakefulBroadcastReceiver
import app.date.DateUtils
import app.date.Prefs

/**
 * Auto-archive, started by ArchiveReceiver after each reschedule: deletes the completed
 * (DISMISSED) reminders whose time is more than Settings2.autoDeleteDays days ago; 0 days keeps
 * them all. Deleted reminders that were synced are removed from the cloud at the next sync.
 */
class ArchiveService : IntentService(TAG) {

    public override fun onHandleIntent(intent: Intent?) {
        AlarmService.startLoadingForeground(this)

        val days = Prefs.Settings2(this).autoDeleteDays
        if (days > 0) {
            val before = DateUtils.TimeWrapper().addMillis(-days * DAY_IN_MILLIS).toIsoString()
            // No reschedule: AlarmService, which starts this service, has just run
            LocalService.deleteBzzzs(this, null, -1, LocalService.queryBzzzs(this, "status=? and date_bzzz<?",
                    arrayOf("DISMISSED", before)), false)
        }

        stopForeground(true)
        if (intent != null) WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }

    companion object {
        val TAG: String = ArchiveService::class.java.simpleName
    }
}
