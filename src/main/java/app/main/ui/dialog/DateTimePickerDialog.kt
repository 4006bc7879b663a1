/*
 * Rebuilds the reminders and a starting time from the arguments written by newInstance, then shows
 * a date picker opened at that time. Its callback shows a time picker. Both pickers write into one
 * TimeWrapper, which is then posted with the reminders as a DateSnooze on the activity's
 * SharedViewModel.
 */
package app.main.ui.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.date.DateUtils
import app.date.Prefs
import app.reminder.list.GsonFragment
import app.reminder.list.ImmLeakFixActivity
import com.app.util.Resource
import com.cytatro.io.model.Bzzz
import com.cytatro.receiver.BzzzListTypeToken

/** Picks the date, then the time, to which the given reminders are snoozed. */
class DateTimePickerDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val reminders: List<Bzzz> = GsonFragment.deserializeGson.fromJson(requireArguments().getString(EXTRA_REMINDERS), BzzzListTypeToken().type)
        // Scoped to the activity, so whoever observes dateSnooze there still gets the result after
        // this dialog has closed.
        val model = ViewModelProvider(activity).get(SnoozeOptionsDialog.SharedViewModel::class.java)
        val date = DateUtils.TimeWrapper(requireArguments().getString(EXTRA_TIME)!!)
        return DatePickerDialog(activity, { _, year, month, dayOfMonth ->
            date.setYear(year)
            date.setMonth(month)
            // The month is zero-based, as DatePickerDialog hands it over and as date.month is
            // passed back in; the day goes straight into the wrapped Calendar.
            date.calendar.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth)
            TimePickerDialog(activity, { _, hour, minute ->
                date.setHour(hour)
                date.setMinute(minute)
                // Seconds are zeroed so the snooze ends on the chosen minute, e.g. 08:30:00 rather
                // than 08:30 plus the seconds left over from the starting time.
                date.setSecond(0)
                model.dateSnooze.value = Resource(SnoozeOptionsDialog.DateSnooze(reminders, date))
            }, date.hour, date.minute, Prefs.Settings2(activity).is24Hour).show()
        }, date.year, date.month, date.dayOfMonth)
    }

    companion object {
        private const val EXTRA_REMINDERS = "extra_reminders"
        private const val EXTRA_TIME = "extra_time"

        fun newInstance(time: DateUtils.TimeWrapper, reminders: List<Bzzz>) = DateTimePickerDialog().apply {
            arguments = Bundle().apply {
                putString(EXTRA_TIME, time.toIsoString())
                putString(EXTRA_REMINDERS, ImmLeakFixActivity.toJson(reminders))
            }
        }
    }
}
