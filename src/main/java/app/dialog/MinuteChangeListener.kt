/*
 * Each step of the minute wheel is minuteInterval minutes: with 15, going from index 1 to 3 adds
 * 30 minutes to the shared time.
 */
package app.dialog

import android.text.format.DateUtils
import net.simonvt.numberpicker.NumberPicker

internal class MinuteChangeListener(private val fragment: TimeDialogFragment, private val minuteInterval: Int) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        fragment.initTimeWrapper.addMillis(DateUtils.MINUTE_IN_MILLIS * minuteInterval * (newVal - oldVal))
    }
}
