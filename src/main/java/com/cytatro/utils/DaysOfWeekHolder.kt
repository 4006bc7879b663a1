/*
 * Holds one nullable checked flag per weekday and converts the flags to and from a seven-slot
 * array ordered from a chosen first day of the week. firstDay counts from Sunday: 0 puts Sunday in
 * slot 0, 1 puts Monday there, and 6 puts Saturday there, with the other days following in weekday
 * order. getCheckedPositions and loadCheckedPositions are inverse mappings for the same firstDay,
 * and the companion helpers rotate such arrays and find the first checked slot.
 */
package com.cytatro.utils

class DaysOfWeekHolder {

    var isSunday: Boolean? = null
    var isMonday: Boolean? = null
    var isTuesday: Boolean? = null
    var isWednesday: Boolean? = null
    var isThursday: Boolean? = null
    var isFriday: Boolean? = null
    var isSaturday: Boolean? = null

    /**
     * Unset (null) days come out as false, so a fresh holder yields all false, and any firstDay
     * other than 0, 1 or 6 throws.
     */
    fun getCheckedPositions(firstDay: Int): BooleanArray {
        val weekPositions = BooleanArray(7)
        when (firstDay) {
            0 -> {
                weekPositions[0] = isSunday ?: false
                weekPositions[1] = isMonday ?: false
                weekPositions[2] = isTuesday ?: false
                weekPositions[3] = isWednesday ?: false
                weekPositions[4] = isThursday ?: false
                weekPositions[5] = isFriday ?: false
                weekPositions[6] = isSaturday ?: false
            }
            1 -> {
                weekPositions[6] = isSunday ?: false
                weekPositions[0] = isMonday ?: false
                weekPositions[1] = isTuesday ?: false
                weekPositions[2] = isWednesday ?: false
                weekPositions[3] = isThursday ?: false
                weekPositions[4] = isFriday ?: false
                weekPositions[5] = isSaturday ?: false
            }
            6 -> {
                weekPositions[1] = isSunday ?: false
                weekPositions[2] = isMonday ?: false
                weekPositions[3] = isTuesday ?: false
                weekPositions[4] = isWednesday ?: false
                weekPositions[5] = isThursday ?: false
                weekPositions[6] = isFriday ?: false
                weekPositions[0] = isSaturday ?: false
            }
            else -> {
                throw UnsupportedOperationException("no such first day=$firstDay")
            }
        }

        return weekPositions
    }

    /**
     * positions needs at least seven entries or indexing throws, and after a supported firstDay
     * every flag is non-null.
     */
    fun loadCheckedPositions(firstDay: Int, positions: BooleanArray) {
        when (firstDay) {
            0 -> {
                isSunday = positions[0]
                isMonday = positions[1]
                isTuesday = positions[2]
                isWednesday = positions[3]
                isThursday = positions[4]
                isFriday = positions[5]
                isSaturday = positions[6]
            }
            1 -> {
                isSunday = positions[6]
                isMonday = positions[0]
                isTuesday = positions[1]
                isWednesday = positions[2]
                isThursday = positions[3]
                isFriday = positions[4]
                isSaturday = positions[5]
            }
            6 -> {
                isSunday = positions[1]
                isMonday = positions[2]
                isTuesday = positions[3]
                isWednesday = positions[4]
                isThursday = positions[5]
                isFriday = positions[6]
                isSaturday = positions[0]
            }
            else -> throw UnsupportedOperationException("no such first day=$firstDay")
        }
    }

    companion object {
        /**
         * Slot j takes target[(j + offset) % 7]. So offset 1 turns a Sunday-first array into
         * Monday-first (result[0] = target[1], result[6] = target[0]), and offset 6 gives
         * Saturday-first. A negative offset, or a target shorter than seven entries, can produce
         * an out-of-range index.
         */
        fun rotateWeek(target: BooleanArray, offset: Int): BooleanArray {
            val result = BooleanArray(target.size)
            for (j in result.indices) {
                result[j] = target[(j + offset) % 7]
            }
            return result
        }

        /**
         * Returns -1 when no slot is checked, including for an empty array.
         */
        fun indexOfFirstChecked(target: BooleanArray): Int {
            var firstIndex = -1
            for (i in target.indices) {
                if (target[i]) {
                    firstIndex = i
                    break
                }
            }
            return firstIndex
        }
    }
}
