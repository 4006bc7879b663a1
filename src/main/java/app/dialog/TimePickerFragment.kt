/*
 * Shows the platform time picker, starting at the hours and minutes passed in the arguments or at
 * 0:00 when they are absent. It sends the chosen time to the parent fragment with a request code
 * from the fragment tag.
 */
package app.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import app.date.Prefs

class TimePickerFragment : DialogFragment() {

    private var hours: Int = 0
    private var minutes: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val timeSetListener = TimePickerDialog.OnTimeSetListener { picker, hours, minutes ->
            (parentFragment as? TimeSetCallback)?.onTimeSet2((tag ?: "0").toInt(), picker,
                hours, minutes)
        }
        // 24-hour mode follows the stored setting and falls back to 12-hour when there is no
        // activity.
        return TimePickerDialog(activity, timeSetListener, this.hours, this.minutes,
            activity?.let { Prefs.Settings2(it).is24Hour } ?: false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            this.hours = args.getInt("extra_default_hours", 0)
            this.minutes = args.getInt("extra_default_minutes", 0)
        }
    }

    interface TimeSetCallback {
        fun onTimeSet2(reqCode: Int, view: TimePicker, hours: Int, minutes: Int)
    }
}
