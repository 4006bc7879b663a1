/*
 * Keeps one SyncAdapter in the companion, shared by every instance of this service, and hands its
 * binder to each client that binds.
 */
package app.network

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Hands the sync framework the reminders' SyncAdapter (res/xml/syncadapter.xml).
 */
class SyncService : Service() {

    override fun onCreate() {
        super.onCreate()
        // The lock makes the null check and the creation one step, so two onCreate calls cannot
        // build two adapters.
        synchronized(lock) {
            if (syncAdapter == null) {
                syncAdapter = SyncAdapter(applicationContext, true)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? = syncAdapter?.syncAdapterBinder

    companion object {
        private val lock = Any()
        private var syncAdapter: SyncAdapter? = null
    }
}
