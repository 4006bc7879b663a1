package com.cytatro.ux

import net.simonvt.numberpicker.NumberPicker

/**
 * mode must be 0, 1 or 2, and fragment must be a BZDetailsFragment, or the cast fails.
 */
class OffsetListener(private val mode: Int, private val fragment: Any) : NumberPicker.OnValueChangeListener {
    /**
     * Only the change between picker values is applied. Days 2 to 5 adds 3 × 86400000 ms. With
     * minutes 5, a step of 1 adds 300000 ms. A half day is 43200000 ms.
     */
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        when (mode) {
            PLUS_DAYS -> {
                (fragment as BZDetailsFragment).timeOfDay().addMillis(
                        (newVal - oldVal) * 86400000L)
                (fragment as BZDetailsFragment).updateTime(false)
            }
            PLUS_MINUTES -> {
                (fragment as BZDetailsFragment).timeOfDay().addMillis(
                        (fragment as BZDetailsFragment).minutes * 60000L * (newVal - oldVal))
                (fragment as BZDetailsFragment).updateTime(false)
            }
            PLUS_HALF_DAYS -> {
                (fragment as BZDetailsFragment).timeOfDay().addMillis(
                        (newVal - oldVal) * 43200000L)
                (fragment as BZDetailsFragment).updateTime(
                        (fragment as BZDetailsFragment).numberPickerHours.value == 12)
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
