/*
 * Shows month and year pickers that start at a time passed in the arguments, and reports the
 * picked values to the parent fragment when OK is pressed. onCreate parses the "extra_time" string
 * into timeWrapper, and the DialogFragment lifecycle runs it before onCreateDialog reads that
 * value. MonthYearOkListener reads the pickers at click time and passes day as -1.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import app.date.DateUtils.TimeWrapper
import com.cytatro.pro.R
import net.simonvt.numberpicker.NumberPicker

class MonthYearDialogFragment: DialogFragment() {

    interface MonthYearPickedListener {
        fun onMonthYearPicked(year: Int, month: Int, day: Int)
    }

    /**
     * Set only in onCreate. Without an "extra_time" argument it stays unset, and onCreateDialog
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var timeWrapper: TimeWrapper

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.choose_month_and_year)

        val dialogView = LayoutInflater.from(activity)
                                .inflate(R.layout.dialog_fast_scroll, null)
        val monthPicker: NumberPicker = dialogView.findViewById(R.id.numberPicker1)
        val yearPicker: NumberPicker = dialogView.findViewById(R.id.numberPicker2)

        // Months are indexes 0..11 labelled with short names. The year range begins at the
        // starting year, so a start year Y allows Y to Y + 100 and no earlier year.
        DialogHelper.setupNumberPicker(monthPicker, 0, 11, DialogHelper.getShortMonthNames(), false, false)
        DialogHelper.setupNumberPicker(yearPicker, timeWrapper.year, timeWrapper.year + 100, null, false, false)

        monthPicker.value = timeWrapper.month
        yearPicker.value = timeWrapper.year

        builder.setView(dialogView)

        builder.setPositiveButton(R.string.ok, MonthYearOkListener(yearPicker, monthPicker, this))

        builder.setNegativeButton(R.string.cancel, CancelClickListener)

        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.getString("extra_time")?.let {
            timeWrapper = TimeWrapper(it)
        }

    }

    class MonthYearOkListener(
        private val yearPicker: NumberPicker,
        private val monthPicker: NumberPicker,
        private val dialogFragment: MonthYearDialogFragment
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()

            val listener = dialogFragment.parentFragment
            if (listener is MonthYearPickedListener) {
                // Day is passed as -1 because only month and year are picked. Nothing is reported
                // unless the parent implements MonthYearPickedListener.
                listener.onMonthYearPicked(yearPicker.value, monthPicker.value, -1)
            }
        }
    }

    /**
     * It holds no state, so one shared instance serves every dialog.
     */
    object CancelClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
