/*
 * Syncs Bzzz rows in the content provider with the remote server, either when the sync framework
 * calls onPerformSync or when code calls the companion's performSync directly. requestSync chooses
 * between two routes: it starts ForceSyncService, or it asks ContentResolver for a framework sync.
 * performSync first checks the pro or privileged status. It then resets sync flags, runs
 * SyncHelper over a RemoteExecutor, stores per-account markers, and schedules alarms. Status
 * broadcasts report the run: code 1 before the work, 2 after it finishes, and 3 with the exception
 * message on failure.
 */
package app.network

import android.accounts.Account
import android.accounts.AuthenticatorException
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.os.Build
import android.os.Bundle
import app.date.AccountUtils
import app.date.Prefs
import app.provider.BzzzContract
import app.reminder.list.ImmLeakFixActivity
import app.remote.BzzzHttpClient
import app.remote.RemoteExecutor
import com.cytatro.io.HandlerException
import com.cytatro.io.model.Bzzz
import com.cytatro.service.AlarmService
import com.cytatro.sync.ForceSyncService
import com.cytatro.ux.settings.GoProActivity

class SyncAdapter(context: Context, autoInitialize: Boolean)
    : AbstractThreadedSyncAdapter(context, autoInitialize) {

    /**
     * Built once per adapter instance and handed to every performSync call made from
     * onPerformSync.
     */
    private val prefs: Prefs.Settings2 = Prefs.Settings2(context)

    override fun onPerformSync(account: Account,
                               extras: Bundle,
                               authority: String,
                               provider: ContentProviderClient,
                               syncResult: SyncResult) {
        // The two callbacks turn handler failures into I/O exception counts and authenticator
        // failures into auth exception counts on the SyncResult, which the framework reads once
        // this method returns.
        performSync(context, prefs, extras, { syncResult.stats.numIoExceptions += 1 }, { syncResult.stats.numAuthExceptions += 1 })
    }

    companion object {

        /**
         * When force is set, the work goes to ForceSyncService and the method returns before any
         * framework sync is requested. Otherwise a sync for authority "com.cytatro.pro" is
         * requested with an empty extras Bundle. If getAccount throws AuthenticatorException, no
         * sync starts; a status 2 broadcast goes out instead.
         */
        fun requestSync(context: Context, force: Boolean, openPreviewOnError: Boolean) {
            val accountUtils = AccountUtils(context)
            try {
                val account = accountUtils.getAccount()

                val bundle = Bundle()
                if (force) {
                    val serviceIntent = Intent(context, ForceSyncService::class.java)
                    serviceIntent.addFlags(Intent.FLAG_FROM_BACKGROUND)
                    // From API 26 (O) on, the service is started with startForegroundService;
                    // older releases use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                    return
                }
                ContentResolver.requestSync(account, "com.cytatro.pro", bundle)
            } catch (e: AuthenticatorException) {
                SyncHelper.sendSyncStatusBroadcast(context, 2)
                if (openPreviewOnError) {
                    accountUtils.openSyncPreview()
                }
            }

        }

        fun performSync(context: Context, prefs: Prefs.Settings2, extras: Bundle,
                        onHandlerError: (() -> Unit)?,
                        onAuthError: (() -> Unit)?) {

            val accountUtils = AccountUtils(context)
            // A run counts as expedited only when both "force" and "expedited" extras are true. A
            // bundle that carries only "expedited" runs as a normal sync.
            val expedited = extras.getBoolean("force", false) && extras.getBoolean("expedited", false)

            // With no account, the run counts as syncable. It also counts as syncable when reading
            // the user throws. With an account, it needs either the pro flag or a privileged user.
            val syncable =
                    if (accountUtils.hasAccount()) {
                        try {
                            prefs.isProVersion || accountUtils.getUser().isPrivileged
                        } catch (e: AuthenticatorException) {
                            true
                        }

                    } else {
                        true
                    }

            if (!syncable) {
                if (expedited) {
                    // Only an expedited run opens the upgrade screen; a blocked background run
                    // just returns.
                    GoProActivity.startGoProActivity(context, 8)
                }
                return
            }
            // If the run is not expedited and ImmLeakFixActivity's resumed flag is set, nothing
            // syncs here. requestSync is called instead, and it issues a framework sync request
            // that opens the preview on an auth error.
            if (!expedited && ImmLeakFixActivity.Companion.resumed) {
                requestSync(context, false, true)
            } else {
                SyncHelper.sendSyncStatusBroadcast(context, 1)
                try {
                    // With no account, nothing is synced. The preview opens so that an account can
                    // be added, and the run still goes on to the alarms and the status 2
                    // broadcast.
                    val isFreshSync = !accountUtils.hasAccount()
                    if (isFreshSync) {
                        accountUtils.openSyncPreview()
                    } else {
                        val user = accountUtils.getUser()
                        val authToken = accountUtils.getAuthToken()
                        // This user-data key is written only after a sync completes, so while it
                        // is absent every run repeats the reset below.
                        val migrated = accountUtils.accountManager.getUserData(accountUtils.getAccount(), "synced_atleast_once_r8") != null
                        if (!migrated) {
                            // First sync on this account: mark everything unsynced and,
                            // if the previous user is different from the current user,
                            // drop the old server ids so the items are synced as new ones
                            val values = ContentValues()
                            values.put("synced", false)
                            // The comparison uses the email saved after the last completed sync,
                            // so changing users also clears the stored server ids.
                            if (user.email != prefs.getString("last_account_email", "")) {
                                values.putNull("bzzz_id")
                            }
                            context.contentResolver.update(BzzzContract.bzzzUri, values, null, null)
                        }

                        // Reset dismissed ones
                        val values = ContentValues()
                        values.put("synced", false)
                        // Each run marks every dismissed row unsynced, so dismissed items are sent
                        // again on every sync.
                        context.contentResolver.update(BzzzContract.bzzzUri, values, "status=?", arrayOf(Bzzz.STATUS_DISMISSED))

                        val syncHelper = SyncHelper(context, user, authToken, accountUtils)
                        val bzzzHttpClient = BzzzHttpClient(context, "com.cytatro.pro/android/2.7.2 (363) (gzip)")
                        // Connection and read each time out after 30000 ms, which is 30 seconds.
                        bzzzHttpClient.setConnectionTimeout(30000)
                        bzzzHttpClient.setReadTimeout(30000)
                        syncHelper.sync(RemoteExecutor(bzzzHttpClient, context.contentResolver))

                        // The marker and email are stored only when syncHelper.sync returns
                        // without throwing. A failed run leaves both unchanged.
                        accountUtils.accountManager.setUserData(accountUtils.getAccount(), "synced_atleast_once_r8", "1")
                        prefs.setString("last_account_email", user.email)
                    }
                    // An expedited run sends the alarm with default arguments. Other runs pass
                    // false for both flags.
                    if (expedited) {
                        AlarmService.sendAlarm(context)
                    } else {
                        AlarmService.sendAlarm(context, false, false)
                    }
                    SyncHelper.sendSyncStatusBroadcast(context, 2)
                } catch (e: HandlerException) {
                    // On failure the message goes out with status 3, and the matching callback
                    // runs if one was passed. Callers outside the framework may pass null to skip
                    // counting.
                    SyncHelper.sendSyncStatusBroadcast(context, 3, e.message, null)
                    onHandlerError?.invoke()
                } catch (e: AuthenticatorException) {
                    SyncHelper.sendSyncStatusBroadcast(context, 3, e.message, null)
                    onAuthError?.invoke()
                }

            }
        }
    }
}
