package com.app.ui

import android.app.Application
import com.app.util.Resource
import com.cytatro.io.model.Bzzz
import com.cytatro.service.LocalService

/**
 * Deletes one reminder, keeps its server id for the next sync to remove, and tells the screen.
 */
class DeleteReminderTask(private val viewModel: CompletedViewModel, private val reminder: Bzzz) : Runnable {

    override fun run() {
        val context = viewModel.getApplication<Application>()
        LocalService.deleteBzzzs(context, null, -1, listOf(reminder))
        viewModel.contentChanged.postValue(Resource(Unit))
    }
}
