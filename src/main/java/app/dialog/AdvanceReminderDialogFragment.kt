/*
 * Shows a three-item list for how far ahead a reminder should fire and reports the choice, in
 * minutes, to the parent fragment. Nothing is reported when the parent does not implement
 * AdvanceReminderListener.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.cytatro.pro.R

class AdvanceReminderDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.advance_reminder)
        builder.setItems(arrayOf(
            resources.getQuantityString(R.plurals.x_minutes, 15, 15),
            resources.getQuantityString(R.plurals.x_days, 1, 1),
            getString(R.string.custom)
        )) { dialog, which ->
            dialog.dismiss()

            val listener = parentFragment
            if (listener is AdvanceReminderListener) {
                // Index 1 gives 24 * 60 = 1440 minutes. The custom item yields 0 rather than a
                // duration.
                val minutes = when (which) {
                    0 -> 15
                    1 -> 24 * 60
                    else -> 0
                }
                listener.onAdvanceSelected(minutes.toLong())
            }
        }

        return builder.create()
    }

    interface AdvanceReminderListener {
        fun onAdvanceSelected(minutes: Long)
    }
}
