/*
 * Shows the platform date picker set to today and hands the chosen date to the parent fragment
 * through DateSetCallback.
 */
package app.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, with January as 0; DatePickerDialog takes and reports the
        // month in the same form.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(activity!!, this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // If there is no parent fragment, or it does not implement DateSetCallback, the cast gives
        // null and the chosen date is dropped.
        val callback = parentFragment as? DateSetCallback
        callback?.onDateSet(year, month, day)
    }

    interface DateSetCallback {
        fun onDateSet(year: Int, month: Int, day: Int)
    }

    companion object {
        val TAG: String = DatePickerFragment::class.java.simpleName
    }
}
