package com.cytatro.sync

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.date.Prefs
import app.network.SyncAdapter
import com.cytatro.pro.R

/**
 * A forced sync, asked for by the user (SyncAdapter.requestSync with force). It runs at once,
 * outside the sync framework, in the foreground.
 */
@Suppress("DEPRECATION")
class ForceSyncService : IntentService("ForceSyncService") {

    override fun onHandleIntent(intent: Intent?) {
        val notification = NotificationCompat.Builder(this, "channel_loading")
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.loading))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
        startForeground(3, notification)
        val extras = Bundle().apply {
            putBoolean("force", true)
            putBoolean("expedited", true)
        }
        SyncAdapter.performSync(this, Prefs.Settings2(this), extras, null, null)
        stopForeground(true)
    }
}
