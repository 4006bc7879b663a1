/*
 * Asks for a birthday with three number pickers for day, month and year, where the year may be
 * left out. onCreate reads the starting date from the arguments into a TimeWrapper. onCreateDialog
 * picks a layout by locale date order, sets the picker ranges and starting values, and wires the
 * listeners. Changing the month or year limits the day picker to that month's length, and the
 * check box hides or shows the year picker. OK sends year, month and day to the parent fragment,
 * with 0 as the year when it is hidden.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.date.DateUtils.TimeWrapper
import com.cytatro.pro.R
import net.simonvt.numberpicker.NumberPicker
import java.util.Calendar

class BdayChooseDialogFragment : DialogFragment() {

    private lateinit var timeWrapper: TimeWrapper

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.date_of_birth)
        // Use the month-first layout when the locale's date order puts the month before the day
        var monthFirst = false
        try {
            val order = DateFormat.getDateFormatOrder(activity)
            if (order.size >= 2) {
                // For the order y, M, d the first char is not 'd' and the second is 'M', so
                // month-first is chosen, while for d, M, y it is not.
                if (order[0] == 'M' || (order[0] != 'd' && order[1] == 'M')) {
                    monthFirst = true
                }
            }
        } catch (ignore: Exception) {
        }
        // If reading the order throws, monthFirst stays false and the day-first layout is used.
        val dialogRes = if (monthFirst) R.layout.dialog_bday_2 else R.layout.dialog_bday_1

        val view = LayoutInflater.from(activity).inflate(dialogRes, null, false)
        val today = TimeWrapper()
        val dayPicker = view.findViewById<NumberPicker>(R.id.numberPicker1)
        // The first day range comes from the length of the stored date's month, before any picker
        // changes.
        DialogHelper.setupNumberPicker(dayPicker, 1,
            timeWrapper.calendar.getActualMaximum(Calendar.DAY_OF_MONTH), null, false, false)
        val monthPicker = view.findViewById<NumberPicker>(R.id.numberPicker2)
        // Months are zero-based, 0 to 11 as in Calendar, and are shown with short month names.
        DialogHelper.setupNumberPicker(monthPicker, 0, Calendar.DECEMBER,
            DialogHelper.getShortMonthNames(), false, false)
        val yearPicker = view.findViewById<NumberPicker>(R.id.numberPicker3)
        // Years span the thousand years up to the current year.
        DialogHelper.setupNumberPicker(yearPicker, today.year - 1000, today.year, null, false,
            false)
        val checkPicker = view.findViewById<CheckBox>(R.id.check1)
        checkPicker.setOnCheckedChangeListener(BirthdayCheckListener(yearPicker))
        dayPicker.value = timeWrapper.dayOfMonth
        monthPicker.value = timeWrapper.month
        // With no valid year stored, the year picker starts at the current year but is hidden, and
        // the check box starts checked.
        yearPicker.value = if (timeWrapper.isYearValid) timeWrapper.year else today.year
        yearPicker.visibility = if (timeWrapper.isYearValid) View.VISIBLE else View.GONE
        checkPicker.isChecked = !timeWrapper.isYearValid
        // Only the month and year pickers get this listener, because changing the day itself never
        // changes the month's length.
        val listener = BirthdayValueListener(yearPicker, monthPicker, dayPicker)
        monthPicker.setOnValueChangedListener(listener)
        yearPicker.setOnValueChangedListener(listener)
        builder.setView(view).setPositiveButton(R.string.ok,
            BirthdayConfirmListener(yearPicker, monthPicker, dayPicker, this))
            .setNegativeButton(R.string.cancel, BirthdayCancelListener)
        // The watcher sits on the year picker's inner text field, so it sees what the user types
        // into the year.
        val editText = yearPicker.findViewById<EditText>(R.id.np__numberpicker_input)
        editText.addTextChangedListener(BirthdayTextWatcher(editText, this))
        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            val time = args.getString("extra_time")
            if (time != null) {
                timeWrapper = TimeWrapper(time)
            }
        }
    }

    class BirthdayConfirmListener(private val yearPicker: NumberPicker,
                                  private val monthPicker: NumberPicker,
                                  private val dayPicker: NumberPicker,
                                  private val fragment: BdayChooseDialogFragment) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            // A hidden year picker means the year was left out, so 0 is sent. The month stays
            // zero-based.
            val callback = fragment.parentFragment as? BirthdayPickedCallback
            callback?.onBirthdaySet(
                if (yearPicker.visibility == View.VISIBLE) yearPicker.value else 0,
                monthPicker.value, dayPicker.value)
        }
    }

    class BirthdayCheckListener(private val picker: NumberPicker) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Checked means no year, so the year picker is hidden.
            picker.visibility = if (isChecked) View.GONE else View.VISIBLE
        }
    }

    class BirthdayTextWatcher(private val editText: EditText,
                              private val fragment: BdayChooseDialogFragment) : TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Hide the keyboard once the fourth digit of the year has been typed
            if (start == 3 && before == 0 && count == 1) {
                editText.clearFocus()
                val imm = fragment.activity?.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.toggleSoftInput(0, 0)
            }
        }
    }

    object BirthdayCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    class BirthdayValueListener(private val yearPicker: NumberPicker,
                                private val monthPicker: NumberPicker,
                                private val dayPicker: NumberPicker) : NumberPicker.OnValueChangeListener {

        override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
            // A fresh wrapper is used so the stored date is not changed while the user browses.
            val tmpWrapper = TimeWrapper()
            // Day 1 first, so today's 31st cannot roll a shorter month into the next one.
            tmpWrapper.calendar.set(Calendar.DAY_OF_MONTH, 1)
            tmpWrapper.setYear(yearPicker.value)
            tmpWrapper.setMonth(monthPicker.value)
            // Example: day 31 with February 2023 chosen gives actualDays 28, so the day becomes
            // 28. In a leap year it would be 29.
            val actualDays = tmpWrapper.calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            val currentDay = dayPicker.value
            // The day is read before the range is reset so it can be restored or clamped
            // afterwards.
            DialogHelper.setupNumberPicker(dayPicker, 1, actualDays, null, false, false)
            dayPicker.value = if (currentDay < actualDays) currentDay else actualDays
        }

    }

    interface BirthdayPickedCallback {
        fun onBirthdaySet(year: Int, month: Int, day: Int)
    }

    companion object {

    }
}
