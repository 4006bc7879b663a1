package app.main.ui

import com.app.util.Resource

/** Reloads the reminders going off; with none left, the screen is done. */
class ReloadTask(private val viewModel: ActivatedViewModel) : Runnable {
    override fun run() {
        val list = viewModel.load()
        viewModel.summaryReminders.postValue(list)
        viewModel.activatedReminders.postValue(list)
        if (list.isEmpty()) viewModel.dismissEvent.postValue(Resource(Unit))
    }
}
