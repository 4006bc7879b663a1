package com.cytatro.service

import android.app.IntentService
import android.content.ContentProviderOperation
import android.content.Intent
import androidx.legacy.content.WakefulBroadcastReceiver
import app.date.AccountUtils
import app.date.DateUtils
import app.date.Prefs
import app.provider.BzzzContract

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
            val before = DateUtils.TimeWrapper().addMillis(-days * 86400000L).toIsoString()
            val operations = ArrayList<ContentProviderOperation>()
            val cloudIds = ArrayList<Long>()
            contentResolver.query(BzzzContract.bzzzUri, arrayOf("_id", "bzzz_id"), "status=? and date_bzzz<?",
                    arrayOf("DISMISSED", before), null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(1)) cloudIds.add(cursor.getLong(1))
                    operations.add(ContentProviderOperation.newDelete(BzzzContract.buildBzzzUri(cursor.getLong(0).toString())).build())
                }
            }
            if (cloudIds.isNotEmpty()) AccountUtils(this).addRemovedIds(cloudIds)
            // No reschedule: AlarmService, which starts this service, has just run
            LocalService.applyOperations(this, null, -1, operations, false)
        }

        stopForeground(true)
        if (intent != null) WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }

    companion object {
        val TAG: String = ArchiveService::class.java.simpleName
    }
}
