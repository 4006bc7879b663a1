/*
 * Measures snooze time with DateUtils.getMillisToMorning, starting from the reminder's date or,
 * when that date is already before now, from now.
 */
package com.cytatro.ux.base

import app.date.DateUtils
import androidx.fragment.app.FragmentActivity
import com.cytatro.io.model.Bzzz

class StartTimeSortKey(val context: FragmentActivity) : DateUtils.SnoozeRuler {
  override fun getSnoozeMillis(bzzz: Bzzz, nowTimeWrapper: DateUtils.TimeWrapper): Long {
    // Past reminders count from now.
    val fromTime = if (bzzz.dateBzzz.before(nowTimeWrapper.calendar)) nowTimeWrapper else DateUtils.TimeWrapper(bzzz.dateBzzz)
    // A reminder dated yesterday is measured from now; one dated tomorrow is measured from
    // tomorrow.
    return DateUtils.getMillisToMorning(context, fromTime)
  }
}
