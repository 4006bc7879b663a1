/*
 * Applies a NumberPicker change to the time held by a BZDetailsFragment, then asks the fragment to
 * redraw it. The time moves by the difference between the new and old value, multiplied by a step
 * that mode selects: days, fragment.minutes minutes, or the fixed half-day step.
 */
package com.cytatro.ux

import android.text.format.DateUtils
import net.simonvt.numberpicker.NumberPicker

/**
 * mode must be 0, 1 or 2.
 */
class OffsetListener(private val mode: Int, private val fragment: BZDetailsFragment) : NumberPicker.OnValueChangeListener {
    /**
     * Only the difference between the values matters. Example: in minutes mode with
     * fragment.minutes 15, going from 3 to 5 adds 30 minutes. The Int difference is multiplied by
     * Long constants, so the product is computed as a Long.
     */
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        when (mode) {
            PLUS_DAYS -> {
                fragment.timeOfDay().addMillis(
                        (newVal - oldVal) * DateUtils.DAY_IN_MILLIS)
                fragment.updateTime(false)
            }
            PLUS_MINUTES -> {
                fragment.timeOfDay().addMillis(
                        fragment.minutes * DateUtils.MINUTE_IN_MILLIS * (newVal - oldVal))
                fragment.updateTime(false)
            }
            PLUS_HALF_DAYS -> {
                fragment.timeOfDay().addMillis(
                        (newVal - oldVal) * 43200000L)
                // updateTime gets true only when the hours picker currently shows 12.
                fragment.updateTime(
                        fragment.numberPickerHours.value == 12)
            }
            else -> throw NullPointerException()
        }
    }

    companion object {
        private val PLUS_DAYS = 0
        private val PLUS_MINUTES = 1
        private val PLUS_HALF_DAYS = 2
    }
}
