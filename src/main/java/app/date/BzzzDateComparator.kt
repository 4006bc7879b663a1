package app.date

import com.cytatro.io.model.Bzzz
import java.util.Comparator

object BzzzDateComparator : Comparator<Bzzz> {
    // Later days come first; within the same day, earlier times come first.
    override fun compare(b1: Bzzz, b2: Bzzz): Int {
        val d1 = DateUtils.TimeWrapper(b1.dateBzzz)
        val d2 = DateUtils.TimeWrapper(b2.dateBzzz)
        // The local date's key, so items of one local day share a day.
        val day1 = d1.dateKey
        val day2 = d2.dateKey
        val min1 = d1.hour * 60 + d1.minute
        val min2 = d2.hour * 60 + d2.minute

        // If b1 is on an earlier day, or the same day at a later minute, it returns 1. An equal
        // day and minute returns 0.
        if (day1 <= day2) {
            if (day1 < day2 || min1 > min2) return 1
            if (min1 >= min2) return 0
        }

        return -1
    }
}
