/*
 * Lets the user pick a day and time on four wheels (day, hour, minute, AM/PM) and returns the
 * result to the parent fragment. onCreate must first parse extra_time into initTimeWrapper. Every
 * wheel's change listener then edits that wrapper in place by adding the step's offset, instead of
 * the time being read back from the wheels. updatePickers goes the other way, writing the
 * wrapper's time onto all wheels at setup and when the hour or AM/PM listeners ask. The optional
 * bzzz list is parsed from JSON and passed back unchanged on OK.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.date.DateUtils.TimeWrapper
import app.date.HashUtils
import app.date.Prefs
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import net.simonvt.numberpicker.NumberPicker
import java.util.Calendar
import java.util.GregorianCalendar

class TimeDialogFragment : DialogFragment() {
    /**
     * Assigned only when extra_time is present; onCreateDialog and the listeners read it, so that
     * argument is required.
     */
    internal lateinit var initTimeWrapper: TimeWrapper
    internal var bzzzList: List<Bzzz>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            args.getString("extra_time")?.let {
                initTimeWrapper = TimeWrapper(it)
            }
            val bzzzListJson = args.getString("extra_bzzz_list")
            // Without extra_bzzz_list the list stays null and the callback gets null.
            if (bzzzListJson != null) {
                val bzzzListType = object : TypeToken<ArrayList<Bzzz>>() {}.type
                // Calendar fields go through HashUtils.CalendarAdapter for both declared types,
                // Calendar and GregorianCalendar; Date fields use the fixed format given here.
                val gson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .setPrettyPrinting()
                        .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                        .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                        .create()
                bzzzList = gson.fromJson<List<Bzzz>>(bzzzListJson, bzzzListType)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.choose_time)
        // With no attached activity, the wheels are not built and the dialog shows only its title
        // and buttons.
        activity?.let { activity ->
            val customLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_date, null)
            val dayPicker = customLayout.findViewById<NumberPicker>(R.id.numberPicker1)
            val hourPicker = customLayout.findViewById<NumberPicker>(R.id.numberPicker2)
            val minutePicker = customLayout.findViewById<NumberPicker>(R.id.numberPicker3)
            val amPmPicker = customLayout.findViewById<NumberPicker>(R.id.numberPicker4)
            val settings = Prefs.Settings2(activity)
            val is24Hour = settings.is24Hour
            val minutePreset = settings.minMinutesRange
            amPmPicker.visibility = if (is24Hour) View.GONE else View.VISIBLE
            // Provides 1000 labels for day indexes 0 to 999. The same array goes to the listeners
            // so updatePickers can find a day's index by its label.
            val dayLabels = DialogHelper.getDateLabels(activity, initTimeWrapper, 1000)
            DialogHelper.setupNumberPicker(dayPicker, 0, 999, dayLabels, false, true)
            dayPicker.setOnValueChangedListener(DayChangeListener(this))
            // 12-hour mode shows hours 1 to 12 with a separate AM/PM wheel; 24-hour mode shows 0
            // to 23 and hides the AM/PM wheel.
            DialogHelper.setupNumberPicker(hourPicker, if (is24Hour) 0 else 1, if (is24Hour) 23 else 12, null, true, false)
            hourPicker.setOnValueChangedListener(HourChangeListener(this, is24Hour, activity, dayLabels, minutePreset, dayPicker, hourPicker, minutePicker, amPmPicker))
            // The minute wheel holds indexes, not minutes; presets other than 5, 10, 15 and 20 get
            // no labels.
            val minuteLabels = when(minutePreset) {
                5 -> arrayOf("00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55")
                10 -> arrayOf("00", "10", "20", "30", "40", "50")
                15 -> arrayOf("00", "15", "30", "45")
                20 -> arrayOf("00", "20", "40")
                else -> null
            }
            DialogHelper.setupNumberPicker(minutePicker, 0, DialogHelper.presetToIndex(minutePreset), minuteLabels, true, false)
            minutePicker.setOnValueChangedListener(MinuteChangeListener(this, minutePreset))
            val amPmLabels = arrayOf(activity.getString(R.string.am), activity.getString(R.string.pm))
            DialogHelper.setupNumberPicker(amPmPicker, 0, 1, amPmLabels, false, true)
            amPmPicker.setOnValueChangedListener(AmPmChangeListener(this, hourPicker, activity, dayLabels, minutePreset, dayPicker, minutePicker, amPmPicker))
            val hourEdit = hourPicker.findViewById<EditText>(R.id.np__numberpicker_input)
            val minuteEdit = minutePicker.findViewById<EditText>(R.id.np__numberpicker_input)
            // Pressing Done, or typing a second hour digit, moves the cursor to the minute field.
            hourEdit.setOnEditorActionListener(FocusEditorActionListener(minuteEdit))
            hourEdit.addTextChangedListener(FocusTextWatcher(minuteEdit))
            // Sets all wheels from the parsed time once they are configured.
            updatePickers(activity, initTimeWrapper, dayLabels, minutePreset, dayPicker, hourPicker, minutePicker, amPmPicker)
            builder.setView(customLayout)
        }
        // The wrapper passed on OK already holds every wheel change, since the listeners edit it
        // as the wheels move.
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
            (parentFragment as? TimeSetCallback)?.onTimeSet(initTimeWrapper, bzzzList)
        }
        builder.setNegativeButton(R.string.cancel, DismissClickListener)

        return builder.create()
    }

    fun updatePickers(context: Context,
                      timeWrapper: TimeWrapper,
                      dayLabels: Array<String>,
                      minutePreset: Int,
                      dayPicker: NumberPicker,
                      hourPicker: NumberPicker,
                      minutePicker: NumberPicker,
                      amPmPicker: NumberPicker) {
        // Worked example: if timeWrapper.hour is 14 and minute is 35 with a preset of 5, the hour
        // wheel gets 2 in 12-hour mode or 14 in 24-hour mode. The minute wheel gets index 35 / 5 =
        // 7, and AM/PM gets 1.
        val settings = Prefs.Settings2(context)
        val dayStr = timeWrapper.formatRelativeDay(context)
        // Finds the day label that matches the wrapper's relative-day text, ignoring case; with no
        // match, indexOfFirst gives -1.
        val dayIdx = dayLabels.indexOfFirst { dayStr.equals(it, ignoreCase = true) }
        dayPicker.value = dayIdx
        // Set hour
        val hour = timeWrapper.hour
        // Reads the 24-hour setting again rather than taking it from the caller; HOUR gives 0 to
        // 11, HOUR_OF_DAY 0 to 23.
        hourPicker.value = timeWrapper.calendar.get(if (settings.is24Hour) Calendar.HOUR_OF_DAY else Calendar.HOUR)
        // Set minute
        minutePicker.value = timeWrapper.minute / minutePreset
        // Set am/pm
        amPmPicker.value = if (hour >= 12) 1 else 0
    }

    internal object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
        }
    }

    interface TimeSetCallback {
        fun onTimeSet(timeWrapper: TimeWrapper?, bzzzList: List<Bzzz>?)
    }
}
