package com.app.ui

import android.app.Application
import com.app.util.Resource
import com.cytatro.service.LocalService

/**
 * Deletes every completed reminder the screen lists (search aside), as [DeleteReminderTask]
 * deletes one.
 */
class DeleteAllTask(private val viewModel: CompletedViewModel) : Runnable {

    override fun run() {
        val context = viewModel.getApplication<Application>()
        LocalService.deleteBzzzs(context, null, -1,
                LocalService.queryBzzzs(context, "status = ? and alarm = ?", arrayOf("DISMISSED", "ONCE")))
        viewModel.contentChanged.postValue(Resource(Unit))
    }
}
