/*
 * Moves the shared time by one hour per hour-wheel step. On the 12-hour wheel, any step to or from
 * 12 also rewrites every wheel, so the AM/PM wheel is re-derived from the new time.
 */
package app.dialog

import android.app.Activity
import android.text.format.DateUtils
import net.simonvt.numberpicker.NumberPicker

internal class HourChangeListener(private val fragment: TimeDialogFragment,
                                  private val is24Hour: Boolean,
                                  private val activity: Activity,
                                  private val dayLabels: Array<String>,
                                  private val minuteInterval: Int,
                                  private val dayPicker: NumberPicker,
                                  private val hourPicker: NumberPicker,
                                  private val minutePicker: NumberPicker,
                                  private val amPmPicker: NumberPicker) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        // A step between 12 and 1 is counted as a step through 0
        val old = if (oldVal == 12 && newVal == 1) 0 else oldVal
        // Traced: 12 to 1 becomes 0 to 1, adding an hour; 1 to 12 becomes 1 to 0, taking one away;
        // 11 to 12 still adds one.
        val new = if (newVal == 12 && oldVal == 1) 0 else newVal
        fragment.initTimeWrapper.addMillis(DateUtils.HOUR_IN_MILLIS * (new - old))
        if (!is24Hour && (oldVal == 12 || newVal == 12)) {
            fragment.updatePickers(activity, fragment.initTimeWrapper, dayLabels, minuteInterval, dayPicker, hourPicker, minutePicker, amPmPicker)
        }
    }
}
