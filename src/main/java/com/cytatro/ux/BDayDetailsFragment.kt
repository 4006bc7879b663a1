/*
 * Keeps one mutable Bzzz as the editor's whole state: onCreate decodes it from the saved state, or
 * from the arguments on a first start, and onCreateView binds the views to it. Each row opens a
 * dialog on the child fragment manager, and that dialog's callback changes the Bzzz and calls
 * updateFields, which redraws the rows and the activity title. The colour spinner is wired through
 * the shared helper in BZDetailsFragment. The Bzzz is written back to JSON whenever state is
 * saved, so edits survive recreation; save passes it to LocalService and closes the activity.
 */
package com.cytatro.ux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.date.DateUtils
import app.dialog.AdvanceReminderDialogFragment
import app.dialog.BdayChooseDialogFragment
import app.dialog.DurationPickerFragment
import app.dialog.TimePickerFragment
import app.reminder.list.GsonFragment
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.service.LocalService
import java.util.Calendar

/**
 * Edits the birthday handed over as "extra_bzzz" JSON: name, birth date (the year may be left
 * out), colour, time and remind-before. Save writes it through LocalService.
 */
class BDayDetailsFragment : Fragment(), BdayChooseDialogFragment.BirthdayPickedCallback,
        TimePickerFragment.TimeSetCallback, AdvanceReminderDialogFragment.AdvanceReminderListener,
        DurationPickerFragment.DurationSetCallback {

    private lateinit var bzzz: Bzzz
    private lateinit var nameEdit: EditText
    private lateinit var dateText: TextView
    private lateinit var timeText: TextView
    private lateinit var advanceText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments, so a recreated fragment resumes from its last edits
        // rather than from the reminder it was first given.
        bzzz = GsonFragment.deserializeGson.fromJson(savedInstanceState?.getString("extra_bzzz") ?: requireArguments().getString("extra_bzzz"), Bzzz::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bday_details, container, false)
        nameEdit = view.findViewById(R.id.edit1)
        nameEdit.setText(bzzz.description)
        dateText = view.findViewById(R.id.text1)
        timeText = view.findViewById(R.id.text2)
        advanceText = view.findViewById(R.id.text3)
        dateText.setOnClickListener {
            show(BdayChooseDialogFragment(), Bundle().apply { putString("extra_time", birthDate().toIsoString()) }, "0")
        }
        timeText.setOnClickListener {
            show(TimePickerFragment(), Bundle().apply {
                putInt("extra_default_hours", birthDate().hour)
                putInt("extra_default_minutes", birthDate().minute)
            }, "0")
        }
        advanceText.setOnClickListener { show(AdvanceReminderDialogFragment(), null, "0") }
        BZDetailsFragment.bindColorSpinner(view.findViewById(R.id.spinner1), bzzz)
        view.findViewById<View>(R.id.btn1).setOnClickListener { save() }
        // Draws the date, time and advance rows from the Bzzz before the view is returned.
        updateFields()
        return view
    }

    /**
     * Falls back to the reminder date when no birth date is set, so the date and time pickers
     * always open on some date.
     */
    private fun birthDate() = DateUtils.TimeWrapper(bzzz.dateBirth ?: bzzz.dateBzzz, true)

    private fun updateFields() {
        val context = requireContext()
        val birth = birthDate()
        dateText.text = birth.toDateString(context)
        timeText.text = getString(R.string.bday_details_time_x, birth.formatCustomTime(context))
        val advance = bzzz.inAdvanceInterval ?: 0L
        advanceText.text = getString(R.string.bz_details_advance_x,
                if (advance > 0) DateUtils.formatDuration(context, advance.toInt()) else getString(R.string.none))
        // Copies the typed name into the Bzzz before the title is built, so the title shows the
        // current text.
        bzzz.description = nameEdit.text.toString()
        activity?.title = Bzzz.getBZTitle(context, bzzz, DateUtils.TimeWrapper())
    }

    private fun show(dialog: DialogFragment, args: Bundle?, tag: String) {
        dialog.arguments = args
        dialog.show(childFragmentManager, tag)
    }

    private fun save() {
        bzzz.description = nameEdit.text.toString()
        bzzz.status = Bzzz.STATUS_NEW
        bzzz.synced = false
        LocalService.updateBzzzs(requireContext(), null, 0, listOf(bzzz))
        activity?.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State can be saved before onCreateView has run; the views then do not exist, and the
        // Bzzz is saved as it stands.
        if (this::nameEdit.isInitialized) bzzz.description = nameEdit.text.toString()
        outState.putString("extra_bzzz", ImmLeakFixActivity.toJson(bzzz))
    }

    /**
     * Year 0 means "without year": TimeWrapper keeps it as year 1, which isYearValid tells apart.
     */
    override fun onBirthdaySet(year: Int, month: Int, day: Int) {
        val old = birthDate()
        val birthday = BDayDetailsActivity.createBirthdayBzzz(requireContext(), DateUtils.TimeWrapper(year, month, day))
        bzzz.dateBirth = birthday.dateBirth
        bzzz.dateBzzz = birthday.dateBzzz
        // The hour and minute from before the date change are put back on the new dates, so
        // picking a birthday does not reset the time of day.
        setClock(old.hour, old.minute)
        // the reminder rings on the next birthday from now, not one year after the birth
        bzzz.dateBzzz = AlarmService.nextAlarmTime(birthday, DateUtils.TimeWrapper()).calendar
        updateFields()
    }

    override fun onTimeSet2(reqCode: Int, view: TimePicker, hours: Int, minutes: Int) {
        setClock(hours, minutes)
        updateFields()
    }

    private fun setClock(hours: Int, minutes: Int) {
        // Only calendars that are set are changed, and seconds go to 0, so a time of 9:30 becomes
        // 9:30:00 on both the birth date and the reminder date.
        for (calendar in listOfNotNull(bzzz.dateBirth, bzzz.dateBzzz)) {
            calendar.set(Calendar.HOUR_OF_DAY, hours)
            calendar.set(Calendar.MINUTE, minutes)
            calendar.set(Calendar.SECOND, 0)
        }
    }

    override fun onAdvanceSelected(minutes: Long) {
        // 0 stands for the custom choice: a duration picker opens and its result arrives in
        // onDurationSet. Any other value, such as 60, is stored at once.
        if (minutes == 0L) {
            show(DurationPickerFragment(), Bundle().apply { putString("extra_title", getString(R.string.advance_reminder)) }, "0")
        } else {
            bzzz.inAdvanceInterval = minutes
            updateFields()
        }
    }

    override fun onDurationSet(id: Int, minutes: Int) {
        // The picker's minutes become the remind-before interval, for example 1440 for one day.
        bzzz.inAdvanceInterval = minutes.toLong()
        updateFields()
    }
}
