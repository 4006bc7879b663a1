package com.cytatro.ux.base

import app.date.DateUtils
import com.cytatro.io.model.Bzzz

// Millis from the later of now and the reminder's date until the given time.
class ElapsedTimeComparator(val timeWrapper: DateUtils.TimeWrapper) : DateUtils.SnoozeRuler {
  override fun getSnoozeMillis(bzzz: Bzzz, nowTimeWrapper: DateUtils.TimeWrapper): Long {
    val calNowMillis = nowTimeWrapper.calendar.timeInMillis
    val calReminderMillis = if (bzzz.dateBzzz.before(nowTimeWrapper.calendar)) calNowMillis else bzzz.dateBzzz.timeInMillis
    val calStartMillis = timeWrapper.calendar.timeInMillis
    // Start 10:30 minus reminder 10:00 gives 1,800,000 ms; negative when the start comes first.
    return calStartMillis - calReminderMillis
  }
}
