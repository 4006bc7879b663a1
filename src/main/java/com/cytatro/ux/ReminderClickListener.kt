/*
 * Turns a tap on a ringing reminder's row into a request on the activity's view model. Every tap
 * first resets the view model's timer; action then picks between completing the reminder, posting
 * it to the snooze dialog event, or posting a view intent built from its extra fields.
 */
package com.cytatro.ux

import android.content.Intent
import android.net.Uri
import android.view.View
import com.app.util.Resource
import com.cytatro.io.model.Bzzz

/** A ringing reminder's row: 0 its done button, 1 its snooze button, 2 the row opening its link. */
class ReminderClickListener(private val action: Int, private val activity: MainActivatedActivity,
                            private val reminder: Bzzz) : View.OnClickListener {
    override fun onClick(v: View) {
        val viewModel = activity.getViewModel()
        viewModel.resetTimer()
        // Any action other than 0 or 1 takes the link branch, and a null extraAction falls back to
        // ACTION_VIEW.
        when (action) {
            0 -> viewModel.done(reminder)
            1 -> viewModel.reminderDialogEvent.value = Resource(reminder)
            else -> viewModel.startActivityEvent.value =
                    Resource(Intent(reminder.extraAction ?: Intent.ACTION_VIEW, Uri.parse(reminder.extraUri)))
        }
    }
}
