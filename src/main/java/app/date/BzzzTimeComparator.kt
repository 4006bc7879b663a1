/*
 * Orders Bzzz items by time of day alone, comparing the hour and minute of each dateBzzz and
 * ignoring the calendar date and the seconds.
 */
package app.date

import com.cytatro.io.model.Bzzz

object BzzzTimeComparator : Comparator<Bzzz> {

        override fun compare(o1: Bzzz, o2: Bzzz): Int {
            val time1 = DateUtils.TimeWrapper(o1.dateBzzz)
            val time2 = DateUtils.TimeWrapper(o2.dateBzzz)
            // Example: 9:05 gives 545 minutes and 13:30 gives 810, so the first sorts earlier.
            val minutes1: Int = time1.hour * 60 + time1.minute
            val minutes2: Int = time2.hour * 60 + time2.minute
            return if (minutes1 > minutes2) 1 else if (minutes1 < minutes2) -1 else 0
        }
    }
