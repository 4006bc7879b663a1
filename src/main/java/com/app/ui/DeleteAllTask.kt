package com.app.ui

import android.app.Application
import android.content.ContentProviderOperation
import app.date.AccountUtils
import app.provider.BzzzContract
import com.app.util.Resource
import com.cytatro.service.LocalService

/**
 * Deletes every completed reminder the screen lists (search aside), as [DeleteReminderTask]
 * deletes one.
 */
class DeleteAllTask(private val viewModel: CompletedViewModel) : Runnable {

    override fun run() {
        val context = viewModel.getApplication<Application>()
        val operations = ArrayList<ContentProviderOperation>()
        val removedIds = ArrayList<Long>()
        context.contentResolver.query(BzzzContract.bzzzUri, arrayOf("_id", "bzzz_id"), "status = ? and alarm = ?",
                arrayOf("DISMISSED", "ONCE"), null)?.use { cursor ->
            while (cursor.moveToNext()) {
                if (!cursor.isNull(1)) removedIds.add(cursor.getLong(1))
                operations.add(ContentProviderOperation.newDelete(BzzzContract.buildBzzzUri(cursor.getLong(0).toString())).build())
            }
        }
        if (removedIds.isNotEmpty()) AccountUtils(context).addRemovedIds(removedIds)
        LocalService.applyOperations(context, null, -1, operations)
        viewModel.contentChanged.postValue(Resource(Unit))
    }
}
