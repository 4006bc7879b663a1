/*
 * Lists eight repeat options and reports the chosen one to the parent fragment as a repeat-type
 * string and a weekdays flag. Nothing is reported unless the parent implements RepeatListener.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.cytatro.pro.R

class RepeatDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.remind)
        builder.setItems(arrayOf(
            getString(R.string.once),
            getString(R.string.every_day),
            getString(R.string.on_weekdays),
            getString(R.string.every_week),
            getString(R.string.days_of_week),
            getString(R.string.every_month),
            getString(R.string.every_year),
            getString(R.string.custom)
        )) { dialog, which ->
            dialog.dismiss()

            val listener = parentFragment
            if (listener is RepeatListener) {
                // Index 0, the "once" item, keeps these defaults.
                var repeatType = "ONCE"
                var onWeekdays = false
                when (which) {
                    1 -> repeatType = "REPEAT_DAY"
                    // Items 2 and 4 both give REPEAT_DAY_OF_WEEK. Only the weekdays item sets
                    // onWeekdays, so the flag is the only difference between them.
                    2 -> {
                        repeatType = "REPEAT_DAY_OF_WEEK"
                        onWeekdays = true
                    }
                    3 -> repeatType = "REPEAT_WEEK"
                    4 -> repeatType = "REPEAT_DAY_OF_WEEK"
                    5 -> repeatType = "REPEAT_MONTH"
                    6 -> repeatType = "REPEAT_YEAR"
                    7 -> repeatType = "CUSTOM"
                }
                listener.onRepeatSelected(repeatType, onWeekdays)
            }
        }

        return builder.create()
    }

    interface RepeatListener {
        fun onRepeatSelected(repeatType: String, onWeekdays: Boolean)
    }
}
