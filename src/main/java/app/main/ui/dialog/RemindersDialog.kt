/*
 * Shows ten snooze choices for ringing reminders and reports a tap by setting the matching
 * LiveData of the activity-scoped SharedViewModel, wrapped in a Resource so it is handled once.
 * Most choices pass the reminders on at once. The custom-time choice first asks for a time and
 * saves it, and the last choice opens the snooze settings. newInstance writes the reminders as
 * JSON and the optional title into the arguments.
 */
package app.main.ui.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.date.DateUtils
import app.date.Prefs
import app.main.ui.getSnoozeTime
import app.main.ui.setSnoozeTime
import app.reminder.list.GsonFragment
import app.reminder.list.ImmLeakFixActivity
import com.app.util.Resource
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.receiver.BzzzListTypeToken

/**
 * The snooze options for the given ringing reminders, titled with the given text or, without one,
 * with the reminder's title.
 */
class RemindersDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val reminders: List<Bzzz> = GsonFragment.deserializeGson.fromJson(requireArguments().getString(EXTRA_REMINDERS), BzzzListTypeToken().type)
        val model = ViewModelProvider(activity).get(SnoozeOptionsDialog.SharedViewModel::class.java)
        val settings = Prefs.Settings2(activity)
        // Each label's position is the `which` value matched below, e.g. index 4 is the morning
        // time and 9 the settings, so moving a label means moving its branch too.
        val options = arrayOf(
                DateUtils.formatDuration(activity, 15), DateUtils.formatDuration(activity, 30),
                DateUtils.formatDuration(activity, 45), DateUtils.formatDuration(activity, 60),
                getString(R.string.prefs_morning_time_hours), getString(R.string.prefs_lunch_time_hours),
                getString(R.string.prefs_evening_time_hours), getString(R.string.choose_time),
                getString(R.string.pick_date), getString(R.string.settings))
        // Without a title, the first reminder names the dialog, so an untitled dialog needs at
        // least one reminder.
        return AlertDialog.Builder(activity)
                .setTitle(requireArguments().getString(EXTRA_TITLE) ?: Bzzz.getBZTitle(activity, reminders[0]))
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> model.snooze15.value = Resource(reminders)
                        1 -> model.snooze30.value = Resource(reminders)
                        2 -> model.snooze45.value = Resource(reminders)
                        3 -> model.snooze60.value = Resource(reminders)
                        4 -> model.morningSnooze.value = Resource(reminders)
                        5 -> model.lunchSnooze.value = Resource(reminders)
                        6 -> model.eveningSnooze.value = Resource(reminders)
                        7 -> {
                            // The picker opens at the last custom time saved, or at the current
                            // time when none has been saved yet.
                            val time = settings.getSnoozeTime() ?: DateUtils.TimeWrapper()
                            TimePickerDialog(activity, { _, hour, minute ->
                                settings.setSnoozeTime(DateUtils.TimeWrapper().apply { setHour(hour); setMinute(minute); setSecond(0) })
                                model.customTimeSnooze.value = Resource(reminders)
                            }, time.hour, time.minute, settings.is24Hour).show()
                        }
                        // Unlike the custom time, no picker opens here; only the reminders are
                        // reported.
                        8 -> model.pickDateSnooze.value = Resource(reminders)
                        else -> model.snoozeSettings.value = Resource(Unit)
                    }
                }
                .create()
    }

    companion object {
        private const val EXTRA_REMINDERS = "extra_reminders"
        private const val EXTRA_TITLE = "extra_title"

        fun newInstance(reminders: List<Bzzz>, title: String?) = RemindersDialog().apply {
            arguments = Bundle().apply {
                putString(EXTRA_REMINDERS, ImmLeakFixActivity.toJson(reminders))
                putString(EXTRA_TITLE, title)
            }
        }
    }
}
