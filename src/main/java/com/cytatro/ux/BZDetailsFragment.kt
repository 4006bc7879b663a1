/*
 * Holds the reminder in a mutable Bzzz plus a separate TimeWrapper that every time control edits;
 * readFields copies that time and the typed text back into the Bzzz before saving, sending or
 * saving state. The time can change through four wheel pickers (day, hour, minute, AM/PM) or
 * through the time, date and clock dialogs, and each path ends in updateTime(true), which redraws
 * the text rows and realigns all the pickers. The repeat, advance and phone dialogs report back
 * through the listener interfaces, change the Bzzz and call updateFields. With the send flag, the
 * button runs SendTask instead, which fetches a short link in the background and opens a share
 * chooser.
 */
package com.cytatro.ux

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.date.DateUtils
import app.date.Prefs
import app.dialog.AdvanceReminderDialogFragment
import app.dialog.DatePickerFragment
import app.dialog.DaysOfWeekDialogFragment
import app.dialog.DialogHelper
import app.dialog.DurationPickerFragment
import app.dialog.PhoneNumberDialog
import app.dialog.RepeatDialogFragment
import app.dialog.TimeDialogFragment
import app.dialog.TimePickerFragment
import app.network.DynamicLinks
import app.remote.BzzzHttpClient
import app.remote.RemoteExecutor
import app.reminder.list.GsonFragment
import app.reminder.list.ImmLeakFixActivity
import app.sync.handler.DynamicLinkHandler
import com.cytatro.io.HandlerException
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.LocalService
import com.cytatro.utils.DaysOfWeekHolder
import com.google.gson.Gson
import net.simonvt.numberpicker.NumberPicker
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * Edits the reminder handed over as "extra_bzzz" JSON: description, time (pickers and dialogs),
 * repeat, advance reminder, phone number and colour. Save writes it through LocalService; with
 * "extra_start_send" the reminder is shared as a short link instead.
 */
class BZDetailsFragment : Fragment(), TimeDialogFragment.TimeSetCallback, DatePickerFragment.DateSetCallback,
        TimePickerFragment.TimeSetCallback, RepeatDialogFragment.RepeatListener,
        DaysOfWeekDialogFragment.DaysOfWeekSetCallback, DurationPickerFragment.DurationSetCallback,
        AdvanceReminderDialogFragment.AdvanceReminderListener, PhoneNumberDialog.PhoneNumberListener {

    private lateinit var bzzz: Bzzz
    /**
     * Working copy of the reminder time; only readFields writes it into the Bzzz.
     */
    private lateinit var time: DateUtils.TimeWrapper
    private var startSend = false
    private var is24Hour = true
    private var firstDayOfWeek = 0

    /** Minutes per step of the minute picker (the "min minutes range" setting). */
    var minutes = 1
    lateinit var numberPickerHours: NumberPicker
    private lateinit var numberPickerDays: NumberPicker
    private lateinit var numberPickerMinutes: NumberPicker
    private lateinit var numberPickerAmPm: NumberPicker
    private lateinit var dayLabels: Array<String>
    private lateinit var descriptionEdit: EditText
    private lateinit var timeText: TextView
    private lateinit var dateText: TextView
    private lateinit var clockText: TextView
    private lateinit var repeatText: TextView
    private lateinit var advanceText: TextView
    private lateinit var phoneText: TextView

    /**
     * Returns this fragment's own wrapper, not a copy, so any change made through it is what
     * readFields later stores.
     */
    fun timeOfDay(): DateUtils.TimeWrapper = time

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // A saved copy is preferred over the arguments so that edits survive recreation.
        bzzz = gson.fromJson(savedInstanceState?.getString("extra_bzzz") ?: args.getString("extra_bzzz"), Bzzz::class.java)
        time = DateUtils.TimeWrapper(bzzz.dateBzzz, true)
        startSend = args.getBoolean("extra_start_send", false)
        val settings = Prefs.Settings2(requireContext())
        minutes = settings.minMinutesRange
        is24Hour = settings.is24Hour
        firstDayOfWeek = settings.firstDayOfWeek
        // Runs only on a fresh start, so a rotation does not launch the recognizer again; the
        // result arrives in onActivityResult under REQ_MIC.
        if (savedInstanceState == null && args.getBoolean("extra_start_mic", false)) {
            try {
                startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), REQ_MIC)
            } catch (e: ActivityNotFoundException) {
                // no speech recognizer: the description is typed
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bz_details, container, false)
        descriptionEdit = view.findViewById(R.id.edit1)
        descriptionEdit.setText(bzzz.description)
        timeText = view.findViewById(R.id.text1)
        dateText = view.findViewById(R.id.text5)
        clockText = view.findViewById(R.id.text6)
        repeatText = view.findViewById(R.id.text2)
        advanceText = view.findViewById(R.id.text3)
        phoneText = view.findViewById(R.id.text4)
        timeText.setOnClickListener { show(TimeDialogFragment(), Bundle().apply { putString("extra_time", time.toIsoString()) }, "0") }
        dateText.setOnClickListener { show(DatePickerFragment(), null, "0") }
        clockText.setOnClickListener {
            show(TimePickerFragment(), Bundle().apply {
                putInt("extra_default_hours", time.hour)
                putInt("extra_default_minutes", time.minute)
            }, "0")
        }
        repeatText.setOnClickListener { show(RepeatDialogFragment(), null, "0") }
        advanceText.setOnClickListener { show(AdvanceReminderDialogFragment(), null, "0") }
        phoneText.setOnClickListener {
            // The dialog gets the number without the "tel:" prefix, or an empty string when no
            // number is attached.
            show(PhoneNumberDialog(), Bundle().apply { putString("extra_phone_number", bzzz.extraUri?.removePrefix("tel:") ?: "") }, "0")
        }

        val context = requireContext()
        numberPickerDays = view.findViewById(R.id.numberPicker1)
        numberPickerHours = view.findViewById(R.id.numberPicker2)
        numberPickerMinutes = view.findViewById(R.id.numberPicker3)
        numberPickerAmPm = view.findViewById(R.id.numberPicker4)
        dayLabels = DialogHelper.getDateLabels(context, time, 365)
        DialogHelper.setupNumberPicker(numberPickerDays, 0, 365, dayLabels, false, true)
        // Each OffsetListener is given an index (0 for days, 1 for minutes, 2 for AM/PM) together
        // with this fragment; the hour picker has its own listener below.
        numberPickerDays.setOnValueChangedListener(OffsetListener(0, this))
        DialogHelper.setupNumberPicker(numberPickerHours, if (is24Hour) 0 else 1, if (is24Hour) 23 else 12, null, true, false)
        numberPickerHours.setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
            // A step over the wheel's end (23 to 0, or 12 to 1) is one hour, not a whole turn.
            val step = if (oldVal == picker.maxValue && newVal == picker.minValue) 1
                    else if (oldVal == picker.minValue && newVal == picker.maxValue) -1 else newVal - oldVal
            // Moves the time by the signed step, so a jump from 9 to 11 adds two hours.
            // updateTime(true) then realigns the day and AM/PM pickers when the hour crosses
            // midnight or noon.
            time.addMillis(step * android.text.format.DateUtils.HOUR_IN_MILLIS)
            updateTime(true)
        })
        // One label per step: with a 15-minute step, 60 / 15 gives four labels, "00", "15", "30"
        // and "45", and picker value 2 stands for minute 30.
        val minuteLabels = Array(60 / minutes) { String.format("%02d", it * minutes) }
        DialogHelper.setupNumberPicker(numberPickerMinutes, 0, minuteLabels.size - 1, minuteLabels, true, false)
        numberPickerMinutes.setOnValueChangedListener(OffsetListener(1, this))
        DialogHelper.setupNumberPicker(numberPickerAmPm, 0, 1, arrayOf(getString(R.string.am), getString(R.string.pm)), false, true)
        numberPickerAmPm.setOnValueChangedListener(OffsetListener(2, this))
        numberPickerAmPm.visibility = if (is24Hour) View.GONE else View.VISIBLE

        bindColorSpinner(view.findViewById(R.id.spinner1), bzzz)
        val saveButton = view.findViewById<TextView>(R.id.btn1)
        if (startSend) saveButton.setText(R.string.send_reminder)
        saveButton.setOnClickListener { if (startSend) send() else save() }
        // The rows and pickers are filled only after every view above is bound, because both
        // updates read those fields.
        updateTime(true)
        updateFields()
        return view
    }

    /**
     * Shows the time on its rows; with updatePickers the pickers are set from it too.
     */
    fun updateTime(updatePickers: Boolean) {
        val context = context ?: return
        timeText.text = time.formatRelativeDay(context, isTimeNeed = true, uppercase = false)
        dateText.text = time.toDateString(context, true)
        clockText.text = time.formatCustomTime(context)
        if (updatePickers) {
            val day = time.formatRelativeDay(context)
            // The picker value is the index of the day label that matches the relative day text,
            // ignoring case; with no match, -1 becomes 0.
            numberPickerDays.value = dayLabels.indexOfFirst { day.equals(it, ignoreCase = true) }.coerceAtLeast(0)
            // In 12-hour mode, Calendar.HOUR gives the hour within the half day, and the AM/PM
            // wheel below says which half: 14:30 gives hour 2 and AM/PM 1.
            numberPickerHours.value = time.calendar.get(if (is24Hour) Calendar.HOUR_OF_DAY else Calendar.HOUR)
            // Integer division picks the step at or below the minute: minute 37 with a 5-minute
            // step gives index 7, the "35" label.
            numberPickerMinutes.value = time.minute / minutes
            numberPickerAmPm.value = if (time.hour >= 12) 1 else 0
        }
    }

    private fun updateFields() {
        repeatText.text = getString(R.string.bz_details_repeat_x, getString(Bzzz.getBZTypeTitle(bzzz.alarm)))
        val advance = bzzz.inAdvanceInterval ?: 0L
        advanceText.text = getString(R.string.bz_details_advance_x,
                if (advance > 0) DateUtils.formatDuration(requireContext(), advance.toInt()) else getString(R.string.none))
        val uri = bzzz.extraUri
        // The number shows only when the action is ACTION_DIAL and a URI is set; "tel:123" is
        // shown as "123".
        phoneText.text = if (bzzz.extraAction == Intent.ACTION_DIAL && uri != null)
            getString(R.string.bz_details_phone_x, uri.removePrefix("tel:")) else getString(R.string.attach_phone_number)
    }

    private fun show(dialog: DialogFragment, args: Bundle?, tag: String) {
        dialog.arguments = args
        dialog.show(childFragmentManager, tag)
    }

    private fun readFields() {
        // Called before save, send and state saving, so each of them sees the typed text and the
        // picked time.
        bzzz.description = descriptionEdit.text.toString()
        bzzz.dateBzzz = time.calendar
    }

    private fun save() {
        readFields()
        // An edited reminder rings again at its new time and is synced again.
        bzzz.status = Bzzz.STATUS_NEW
        bzzz.dateBzzzSnoozed = null
        bzzz.synced = false
        LocalService.updateBzzzs(requireContext(), null, 0, listOf(bzzz))
        activity?.finish()
    }

    private fun send() {
        // The send path stores nothing through LocalService; the description and the ISO time go
        // to SendTask as its two parameters.
        readFields()
        SendTask(this).execute(bzzz.description, time.toIsoString())
    }

    /**
     * Asks the link server for the reminder's short link off the main thread, then shares it with
     * the reminder's text. A failed request shows the error and leaves the editor open.
     */
    private class SendTask(fragment: BZDetailsFragment) : AsyncTask<String, Void, Bundle>() {

        /**
         * A weak reference lets the fragment be collected while the request runs, and both task
         * methods check whether it is still there.
         */
        val fragmentRef: WeakReference<BZDetailsFragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: String): Bundle {
            // Without a context the task returns only an error entry, under the same key that a
            // request failure uses.
            val ctx = fragmentRef.get()?.context
                    ?: return Bundle().apply { putString(Intent.EXTRA_BUG_REPORT, "Fragment is null") }
            val httpClient = BzzzHttpClient(ctx, "com.cytatro.pro/android/2.7.2 (363) (gzip)")
            httpClient.setConnectionTimeout(30000)
            httpClient.setReadTimeout(30000)
            return try {
                // A HandlerException becomes an error entry under EXTRA_BUG_REPORT; on success,
                // onPostExecute reads the link under Intent.EXTRA_RETURN_RESULT.
                RemoteExecutor(httpClient).executeBundle(DynamicLinks.createDynamicLinkRequest(ctx, params[0], params[1]), DynamicLinkHandler())
            } catch (e: HandlerException) {
                Bundle().apply { putString(Intent.EXTRA_BUG_REPORT, e.message) }
            }
        }

        override fun onPostExecute(result: Bundle) {
            // Drops the result when the fragment is gone or no longer added, since getString and
            // startActivity need an attached fragment.
            val fragment = fragmentRef.get()?.takeIf { it.isAdded } ?: return
            if (result.containsKey(Intent.EXTRA_BUG_REPORT)) {
                DialogHelper.showErrorDialog(fragment, -1, result.getString(Intent.EXTRA_BUG_REPORT) ?: "")
                return
            }
            // The shared text is the description and the relative time joined by the x_at_x
            // string, followed by a space and the link.
            val text = fragment.getString(R.string.x_at_x, fragment.bzzz.description,
                    fragment.time.formatRelativeDay(fragment.requireContext(), isTimeNeed = true, uppercase = false))
            fragment.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text + " " + result.getString(Intent.EXTRA_RETURN_RESULT)), fragment.getString(R.string.send_reminder)))
            // The activity closes once the chooser has started, without waiting for a choice.
            fragment.activity?.finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State can be saved before onCreateView has run, when the views are not yet bound; the
        // Bzzz is then saved as it stands.
        if (this::descriptionEdit.isInitialized) readFields()
        outState.putString("extra_bzzz", ImmLeakFixActivity.toJson(bzzz))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val spoken = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (requestCode == REQ_MIC && resultCode == Activity.RESULT_OK && spoken != null) {
            bzzz.description = spoken
            // If the result arrives before the view is built, the description is kept in the Bzzz,
            // and onCreateView later puts it into the field.
            if (this::descriptionEdit.isInitialized) descriptionEdit.setText(spoken)
        }
    }

    override fun onTimeSet(timeWrapper: DateUtils.TimeWrapper?, bzzzList: List<Bzzz>?) {
        // The millis are copied into the existing calendar instead of replacing the wrapper, so
        // timeOfDay keeps returning the object being edited. A null time leaves it unchanged.
        if (timeWrapper != null) time.calendar.timeInMillis = timeWrapper.calendar.timeInMillis
        updateTime(true)
    }

    override fun onDateSet(year: Int, month: Int, day: Int) {
        // Only the year, month and day change, and the hour and minute stay. Calendar months start
        // at 0 for January.
        time.calendar.set(year, month, day)
        updateTime(true)
    }

    override fun onTimeSet2(reqCode: Int, view: TimePicker, hours: Int, minutes: Int) {
        time.setHour(hours)
        time.setMinute(minutes)
        time.setSecond(0)
        updateTime(true)
    }

    override fun onRepeatSelected(repeatType: String, onWeekdays: Boolean) {
        // The new type is stored and shown at once, before any follow-up dialog reports back.
        bzzz.alarm = repeatType
        when {
            repeatType == Bzzz.TYPE_REPEAT_DAY_OF_WEEK && onWeekdays -> {
                val holder = DaysOfWeekHolder()
                // Seven flags with the first and last off and the five between on, loaded from
                // offset 0 rather than from the user's first day of the week.
                holder.loadCheckedPositions(0, booleanArrayOf(false, true, true, true, true, true, false))
                bzzz.extraDaysOfWeek = gson.toJson(holder)
            }
            repeatType == Bzzz.TYPE_REPEAT_DAY_OF_WEEK -> {
                // The dialog opens on the stored days, or on an empty holder when none are stored,
                // ordered from the user's first day of the week; the choice returns in
                // onDaysOfWeekSet.
                val holder = bzzz.extraDaysOfWeek?.let { gson.fromJson(it, DaysOfWeekHolder::class.java) } ?: DaysOfWeekHolder()
                show(DaysOfWeekDialogFragment(), Bundle().apply {
                    putBooleanArray("extra_days_of_week", holder.getCheckedPositions(firstDayOfWeek))
                    putInt("extra_first_day_of_week", firstDayOfWeek)
                }, "0")
            }
            repeatType == Bzzz.TYPE_CUSTOM -> show(DurationPickerFragment(), Bundle().apply {
                putString("extra_title", getString(R.string.custom))
                // The custom interval picker starts at one day; onDurationSet stores a result with
                // id REQ_CUSTOM_REPEAT as the repeat interval.
                putInt("extra_default_days", 1)
            }, REQ_CUSTOM_REPEAT.toString())
        }
        updateFields()
    }

    override fun onDaysOfWeekSet(which: BooleanArray) {
        val holder = DaysOfWeekHolder()
        // The flags are ordered from firstDayOfWeek, the same offset the dialog was opened with.
        holder.loadCheckedPositions(firstDayOfWeek, which)
        bzzz.extraDaysOfWeek = gson.toJson(holder)
        updateFields()
    }

    override fun onDurationSet(id: Int, minutes: Int) {
        // Any id other than REQ_CUSTOM_REPEAT, such as REQ_ADVANCE, sets the advance interval.
        if (id == REQ_CUSTOM_REPEAT) bzzz.extraAlarmInterval = minutes else bzzz.inAdvanceInterval = minutes.toLong()
        updateFields()
    }

    override fun onAdvanceSelected(minutes: Long) {
        // 0 is the custom choice and opens a duration picker; other values, such as 30, are stored
        // directly.
        if (minutes == 0L) {
            show(DurationPickerFragment(), Bundle().apply { putString("extra_title", getString(R.string.advance_reminder)) },
                    REQ_ADVANCE.toString())
        } else {
            bzzz.inAdvanceInterval = minutes
            updateFields()
        }
    }

    override fun onPhoneNumberEntered(phoneNumber: String) {
        bzzz.extraAction = Intent.ACTION_DIAL
        // Stored with the "tel:" prefix, which the phone row and the dialog strip again for
        // display.
        bzzz.extraUri = "tel:$phoneNumber"
        updateFields()
    }

    companion object {
        private const val REQ_MIC = 1
        private const val REQ_CUSTOM_REPEAT = 1
        private const val REQ_ADVANCE = 2

        private val gson: Gson = GsonFragment.deserializeGson

        /** Shows the reminder's colour on [colorSpinner] and stores the one picked there. */
        fun bindColorSpinner(colorSpinner: Spinner, bzzz: Bzzz) {
            // A colour id that is not a number selects position 0.
            colorSpinner.setSelection(bzzz.colorId.toIntOrNull() ?: 0)
            colorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    // The spinner position is stored as the colour id text, so position 3 becomes
                    // "3".
                    bzzz.colorId = position.toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }
}
