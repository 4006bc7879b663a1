/*
 * Shows a multi-choice list of weekday names built from the arguments. On OK, it passes the ticked
 * flags to the parent fragment's DaysOfWeekSetCallback.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.date.DateUtils
import com.cytatro.pro.R

class DaysOfWeekDialogFragment : androidx.fragment.app.DialogFragment() {
    /**
     * Must be set from the extra_days_of_week argument before onCreateDialog reads it; index i
     * matches label i as returned by getWeekdayLabels.
     */
    internal lateinit var checkedDays: BooleanArray
    internal var firstDayOfWeek: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.pick_days_of_week)
        val labels = DateUtils.getWeekdayLabels(firstDayOfWeek, activity!!, "EEEE", false)
        // Each tick writes straight into checkedDays, and on OK that same array is passed to the
        // callback.
        builder.setMultiChoiceItems(labels, checkedDays) { _, which, isChecked -> checkedDays[which] = isChecked }
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
            (parentFragment as? DaysOfWeekSetCallback)?.onDaysOfWeekSet(checkedDays)
        }

        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = this.arguments
        if (args != null) {
            args.getBooleanArray("extra_days_of_week")?.let {
                checkedDays = it
            }

            // A missing key gives 0.
            firstDayOfWeek = args.getInt("extra_first_day_of_week")
        }
    }

    interface DaysOfWeekSetCallback {
        fun onDaysOfWeekSet(which: BooleanArray)
    }
}
