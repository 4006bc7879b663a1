/*
 * Keeps the shared time in step with the AM/PM wheel. Each change shifts the fragment's
 * initTimeWrapper by 12 hours per step. When the hour wheel reads 12, it also rewrites every wheel
 * from that time.
 */
package app.dialog

import android.app.Activity
import net.simonvt.numberpicker.NumberPicker

internal class AmPmChangeListener(private val fragment: TimeDialogFragment,
                                  private val hourPicker: NumberPicker,
                                  private val activity: Activity,
                                  private val dayLabels: Array<String>,
                                  private val minuteInterval: Int,
                                  private val dayPicker: NumberPicker,
                                  private val minutePicker: NumberPicker,
                                  private val amPmPicker: NumberPicker) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        // 43200000 ms is 12 hours, so AM to PM (0 to 1) adds 12 hours and PM to AM subtracts them.
        fragment.initTimeWrapper.addMillis(43200000L * (newVal - oldVal))
        if (hourPicker.value == 12) {
            fragment.updatePickers(activity.applicationContext, fragment.initTimeWrapper, dayLabels, minuteInterval, dayPicker, hourPicker, minutePicker, amPmPicker)
        }
    }
}
