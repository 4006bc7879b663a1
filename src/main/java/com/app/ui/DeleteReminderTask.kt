package com.app.ui

import android.app.Application
import android.content.ContentProviderOperation
import app.date.AccountUtils
import app.provider.BzzzContract
import com.app.util.Resource
import com.cytatro.io.model.Bzzz
import com.cytatro.service.LocalService

/**
 * Deletes one reminder, keeps its server id for the next sync to remove, and tells the screen.
 */
class DeleteReminderTask(private val viewModel: CompletedViewModel, private val reminder: Bzzz) : Runnable {

    override fun run() {
        val context = viewModel.getApplication<Application>()
        reminder.bzzzId?.let { AccountUtils(context).addRemovedIds(listOf(it)) }
        val operations = arrayListOf(ContentProviderOperation.newDelete(BzzzContract.buildBzzzUri(reminder.id.toString())).build())
        LocalService.applyOperations(context, null, -1, operations)
        viewModel.contentChanged.postValue(Resource(Unit))
    }
}
