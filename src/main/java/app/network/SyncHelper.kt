/*
 * Runs one sync pass between the local reminder table and the server for one user and token. It
 * first sends DELETEs for the ids stored under removed_ids in the account and clears that entry.
 * It then walks every local row, cancelling its in-advance alarm and sending a POST, PUT or DELETE
 * for unsynced rows, while collecting the server ids of rows already synced. A final GET hands
 * those ids to the merge handler, and then the table is reread to move the stored install date
 * back to the earliest creation date. All requests are built through DynamicLinks.Builder with the
 * token and signature.
 */
package app.network

import com.turbomanage.httpclient.HttpMethod
import android.accounts.AuthenticatorException
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import app.date.AccountUtils
import app.date.DateUtils.TimeWrapper
import app.date.Prefs.Settings2
import app.date.RemovedIdsToken
import app.provider.BzzzContract
import app.remote.RemoteExecutor
import app.sync.handler.DeleteBzzzHandler
import app.sync.handler.MergeBzzzHandler
import app.sync.handler.PostBzzzHandler
import app.sync.handler.PutBzzzHandler
import app.sync.handler.UnlinkBzzzHandler
import com.cytatro.io.HandlerException
import com.cytatro.io.model.Bzzz
import com.cytatro.io.model.User
import com.cytatro.receiver.AlarmInAdvanceReceiver
import java.util.ArrayList

class SyncHelper(val context: Context, val user: User, val token: String, val accountUtils: AccountUtils) {

    companion object {
        private val LOG_TAG = SyncHelper::class.java.simpleName


        /**
         * The bug report and result extras are added only when they are non-null; the status is
         * always sent.
         */
        fun sendSyncStatusBroadcast(context: Context, status: Int,
                                            bugReport: String? = null, result: String? = null) {
            val syncStatusChangedIntent = Intent("com.cytatro.pro.action_sync_status_change")
            syncStatusChangedIntent.putExtra("extra_status", status)
            if (bugReport != null)
                syncStatusChangedIntent.putExtra(Intent.EXTRA_BUG_REPORT, bugReport)
            if (result != null)
                syncStatusChangedIntent.putExtra(Intent.EXTRA_RETURN_RESULT, result)
            context.sendBroadcast(syncStatusChangedIntent)
        }

        /**
         * Required fields are always put. Optional fields are put only when non-null, so the
         * server sees the key missing rather than a null value. Numbers are sent via toString,
         * dates via TimeWrapper ISO strings, and platform is always ANDROID.
         */
        fun DynamicLinks.Builder.putBzzzFields(bzzz: Bzzz) {
            params.map.put("alarm", bzzz.alarm)
            params.map.put("description", bzzz.description)
            params.map.put("status", bzzz.status)
            params.map.put("colorId", bzzz.colorId)
            params.map.put("dateCreated", TimeWrapper(bzzz.dateCreated).toIsoString())
            params.map.put("dateBzzz", TimeWrapper(bzzz.dateBzzz).toIsoString())
            bzzz.dateBzzzSnoozed?.let { params.map.put("dateBzzzSnoozed", TimeWrapper(it).toIsoString()) }
            bzzz.dateBirth?.let { params.map.put("dateBirth", TimeWrapper(it).toIsoString()) }
            bzzz.inAdvanceInterval?.let { params.map.put("inAdvanceInterval", it.toString()) }
            bzzz.extraAlarmInterval?.let { params.map.put("extraAlarmInterval", it.toString()) }
            bzzz.extraAlarmTimes?.let { params.map.put("extraAlarmTimes", it.toString()) }
            bzzz.extraAlarmInterval2?.let { params.map.put("extraAlarmInterval2", it.toString()) }
            bzzz.extraAlarmTimes2?.let { params.map.put("extraAlarmTimes2", it.toString()) }
            bzzz.extraAlarmData?.let { params.map.put("extraAlarmData", it) }
            bzzz.extraDaysOfWeek?.let { params.map.put("extraDaysOfWeek", it) }
            bzzz.statusData?.let { params.map.put("statusData", it) }
            bzzz.sound?.let { params.map.put("sound", it) }
            bzzz.soundData?.let { params.map.put("soundData", it) }
            bzzz.extraUri?.let { params.map.put("extraUri", it) }
            bzzz.extraAction?.let { params.map.put("extraAction", it) }
            bzzz.extraData1?.let { params.map.put("extraData1", it) }
            bzzz.extraData2?.let { params.map.put("extraData2", it) }
            bzzz.extraData3?.let { params.map.put("extraData3", it) }
            params.map.put("platform", "ANDROID")
        }
    }

    fun sync(remoteExecutor: RemoteExecutor) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active connected network, the pass throws before any query or request is made.
        // The message is Int.MIN_VALUE as a string.
        val isConnected = connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnected
        if (!isConnected) {
            throw HandlerException(Int.MIN_VALUE.toString())
        }

        val contentResolver = context.contentResolver
        // The cursor may be null; the while condition below then skips the row loop, and close is
        // null-safe.
        val syncCursor = contentResolver.query(BzzzContract.bzzzUri, null, null, null, null)

        val syncedIds = ArrayList<Long>()

        val type = RemovedIdsToken().type
        var removedIds: List<Number>
        try {
            // The removed ids are stored as a JSON list in the account user data. Missing data or
            // an AuthenticatorException both give an empty list, so no deletes are sent.
            val idsJson = accountUtils.accountManager.getUserData(accountUtils.getAccount(), "removed_ids")
            removedIds = if (idsJson == null) ArrayList() else accountUtils.gson.fromJson<List<Number>>(idsJson, type)
        } catch (e: AuthenticatorException) {
            removedIds = ArrayList()
        }

        // Delete on the server the reminders removed locally since the last sync
        for (number in removedIds) {
            // toLong turns whatever Number type Gson produced into a whole id.
            val bzzzId = number.toLong()

            // These deletes go through executeBundle, while every later request uses executeBatch.
            DynamicLinks.Builder(HttpMethod.DELETE, String.format("https://api.example/v1/bz/users/%1\$s/bzzzs/%2\$s", user.userId.toString(), bzzzId.toString()), token)
                    .sign(context)
                    .build()
                    .let { remoteExecutor.executeBundle(it, DeleteBzzzHandler()) }
        }

        try {
            // The clear runs only after the delete loop ends, so an exception thrown inside that
            // loop leaves the ids stored for the next pass.
            accountUtils.accountManager.setUserData(accountUtils.getAccount(), "removed_ids", null)
        } catch (e: AuthenticatorException) {
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        while (syncCursor!=null && syncCursor.moveToNext()) {
            val bzzz = Bzzz(syncCursor)
            // The in-advance alarm is cancelled for every row, whether or not it needs sending.
            alarmManager.cancel(AlarmInAdvanceReceiver.buildPendingIntent(context, bzzz))
            // An unsynced row with no server id has never been uploaded, so it is POSTed unless
            // already dismissed; a dismissed one sends nothing.
            if (!bzzz.synced && bzzz.bzzzId == null) {
                if (bzzz.status != Bzzz.STATUS_DISMISSED) {
                    DynamicLinks.Builder(HttpMethod.POST, String.format("https://api.example/v1/bz/users/%1\$s/bzzzs", user.userId.toString()), token)
                            .also { it.putBzzzFields(bzzz) }
                            .sign(context)
                            .build()
                            .let { remoteExecutor.executeBatch(it, PostBzzzHandler("com.cytatro.pro", bzzz)) }
                }
            } else if (!bzzz.synced) {
                // The first branch already took the null-id case, so the elvis only skips a row if
                // the id reads null here.
                val serverId: Long = bzzz.bzzzId?.toLong() ?: continue
                // An unsynced row that is dismissed and has a server id is deleted remotely. The
                // unlink handler receives the server id as a string.
                if (bzzz.status == Bzzz.STATUS_DISMISSED) {
                    DynamicLinks.Builder(HttpMethod.DELETE, String.format("https://api.example/v1/bz/users/%1\$s/bzzzs/%2\$s", user.userId.toString(), serverId.toString()), token)
                            .sign(context)
                            .build()
                            .let { remoteExecutor.executeBatch(it, UnlinkBzzzHandler("com.cytatro.pro", serverId.toString())) }
                } else {
                    //updated bzzz, put
                    DynamicLinks.Builder(HttpMethod.PUT, String.format("https://api.example/v1/bz/users/%1\$s/bzzzs/%2\$s", user.userId.toString(), serverId.toString()), token)
                            .also { it.putBzzzFields(bzzz) }
                            .sign(context)
                            .build()
                            .let { remoteExecutor.executeBatch(it, PutBzzzHandler("com.cytatro.pro", bzzz)) }
                }
            } else {
                // Rows already synced only contribute their server id, which the merge handler
                // receives below.
                bzzz.bzzzId?.toLong()?.let { syncedIds.add(it) }
            }
        }
        syncCursor?.close()

        // The full reminder list is fetched only after the local changes above have been sent, and
        // syncedIds tells the merge which rows were already in sync.
        DynamicLinks.Builder(HttpMethod.GET, String.format("https://api.example/v1/bz/users/%1\$s/bzzzs", user.userId.toString()), token)
                .sign(context)
                .build()
                .let { remoteExecutor.executeBatch(it, MergeBzzzHandler("com.cytatro.pro", syncedIds)) }


        // Move the install date back to the earliest reminder creation date
        val cursor = context.contentResolver.query(BzzzContract.bzzzUri, null, null, null, null)
        val settings = Settings2(context)
        // The start value is the stored install date, so the loop can only move it earlier, never
        // later.
        var firstAlarmDate = settings.getInstallDate()
        while (cursor!=null && cursor.moveToNext()) {
            val bzzz = Bzzz(cursor)
            val dateBzzzTw = TimeWrapper(bzzz.dateCreated)
            if (dateBzzzTw.isBefore(firstAlarmDate)) {
                firstAlarmDate = dateBzzzTw
            }
        }
        cursor?.close()
        // The date is written back even when no row was earlier, which rewrites the same value.
        settings.setInstallDate(firstAlarmDate)
    }
}
