/*
 * Moves the shared time by whole days as the day wheel turns; a step from 2 to 5 adds three days.
 */
package app.dialog

import android.text.format.DateUtils
import net.simonvt.numberpicker.NumberPicker

internal class DayChangeListener(private val fragment: TimeDialogFragment) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        fragment.initTimeWrapper.addMillis(DateUtils.DAY_IN_MILLIS * (newVal - oldVal))
    }
}
