package com.cytatro.service

import android.content.ContentProviderOperation
import android.content.Context
import app.date.AccountUtils
import app.provider.BzzzContract
import app.remote.BzzzSyncHandler
import com.cytatro.io.model.Bzzz

/**
 * Writes reminders to BzzzProvider in one batch and then, unless told otherwise, reschedules the
 * alarms through AlarmService, which also refreshes the widgets and the permanent notification.
 * AlarmService itself saves with reschedule = false.
 */
object LocalService {

    /**
     * Saves each reminder: one without a local id is inserted, the others are updated by id.
     */
    fun updateBzzzs(context: Context, messageBox: MessageBox?, requestCode: Int, bzzzs: List<Bzzz>,
                    reschedule: Boolean = true, vibrate: Boolean = false) {
        val operations = ArrayList<ContentProviderOperation>()
        for (bzzz in bzzzs) {
            val builder = bzzz.id?.let { ContentProviderOperation.newUpdate(BzzzContract.buildBzzzUri(it.toString())) }
                    ?: ContentProviderOperation.newInsert(BzzzContract.bzzzUri)
            BzzzSyncHandler.addBzzzValues(builder, bzzz)
            // addBzzzValues writes rows as they come from the server: a local save keeps its own state.
            builder.withValue("synced", bzzz.synced)
            builder.withValue("local", true)
            operations.add(builder.build())
        }
        applyOperations(context, messageBox, requestCode, operations, reschedule, vibrate)
    }

    /** The stored reminders that [selection] picks, in [order]. */
    fun queryBzzzs(context: Context, selection: String?, args: Array<String>?, order: String? = null): ArrayList<Bzzz> {
        val list = ArrayList<Bzzz>()
        context.contentResolver.query(BzzzContract.bzzzUri, null, selection, args, order)?.use {
            while (it.moveToNext()) list.add(Bzzz(it))
        }
        return list
    }

    /** Deletes the reminders; the next sync removes the synced ones from the cloud too. */
    fun deleteBzzzs(context: Context, messageBox: MessageBox?, requestCode: Int, bzzzs: List<Bzzz>, reschedule: Boolean = true) {
        val operations = ArrayList<ContentProviderOperation>()
        for (bzzz in bzzzs) bzzz.id?.let {
            operations.add(ContentProviderOperation.newDelete(BzzzContract.buildBzzzUri(it.toString())).build())
        }
        val cloudIds = bzzzs.mapNotNull { it.bzzzId }
        if (cloudIds.isNotEmpty()) AccountUtils(context).addRemovedIds(cloudIds)
        applyOperations(context, messageBox, requestCode, operations, reschedule)
    }

    fun applyOperations(context: Context, messageBox: MessageBox?, requestCode: Int,
                        operations: ArrayList<ContentProviderOperation>, reschedule: Boolean = true, vibrate: Boolean = false) {
        if (operations.isNotEmpty()) {
            context.contentResolver.applyBatch(BzzzContract.authorityUri.authority!!, operations)
        }
        if (reschedule) {
            AlarmService.sendAlarm(context, false, vibrate)
        }
        messageBox?.onSaved(requestCode)
    }
}
