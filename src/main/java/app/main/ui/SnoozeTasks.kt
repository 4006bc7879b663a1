package app.main.ui

import android.app.Application
import android.text.format.DateUtils.DAY_IN_MILLIS
import app.date.DateUtils
import app.date.Prefs
import com.cytatro.io.model.Bzzz

/** Snoozes the reminders to the morning time of the settings. */
class MorningSnoozeTask(private val viewModel: ActivatedViewModel, private val reminders: List<Bzzz>) : Runnable {
    override fun run() {
        viewModel.snoozeBy(reminders, DateUtils.getMillisToMorning(viewModel.getApplication<Application>(), DateUtils.TimeWrapper()))
    }
}

/** Snoozes the reminders to the lunch time of the settings. */
class LunchSnoozeTask(private val viewModel: ActivatedViewModel, private val reminders: List<Bzzz>) : Runnable {
    override fun run() {
        viewModel.snoozeBy(reminders, DateUtils.getMillisToAfternoon(viewModel.getApplication<Application>(), DateUtils.TimeWrapper()))
    }
}

/** Snoozes the reminders to the evening time of the settings. */
class EveningSnoozeTask(private val viewModel: ActivatedViewModel, private val reminders: List<Bzzz>) : Runnable {
    override fun run() {
        viewModel.snoozeBy(reminders, DateUtils.getMillisToEvening(viewModel.getApplication<Application>(), DateUtils.TimeWrapper()))
    }
}

/** Snoozes the reminders to the next coming of the time of day chosen for a custom snooze. */
class CustomTimeSnoozeTask(private val viewModel: ActivatedViewModel, private val reminders: List<Bzzz>,
                           private val time: DateUtils.TimeWrapper) : Runnable {
    override fun run() {
        val now = DateUtils.TimeWrapper()
        val target = DateUtils.TimeWrapper(now).apply { setHour(time.hour); setMinute(time.minute); setSecond(0) }
        if (!target.isAfter(now)) target.addMillis(DAY_IN_MILLIS)
        viewModel.snoozeBy(reminders, target.calendar.timeInMillis - now.calendar.timeInMillis)
    }
}

/** Snoozes the reminders to the picked date and time. */
class DateSnoozeTask(private val viewModel: ActivatedViewModel, private val reminders: List<Bzzz>,
                     private val date: DateUtils.TimeWrapper) : Runnable {
    override fun run() {
        viewModel.snoozeBy(reminders, date.calendar.timeInMillis - DateUtils.TimeWrapper().calendar.timeInMillis)
    }
}

/** The time of day last chosen for a custom-time snooze; null until one is chosen. */
fun Prefs.Settings2.getSnoozeTime(): DateUtils.TimeWrapper? =
        prefs.getString("snooze_time", null)?.let { DateUtils.TimeWrapper(it) }

fun Prefs.Settings2.setSnoozeTime(time: DateUtils.TimeWrapper) {
    prefs.edit().putString("snooze_time", time.toIsoString()).apply()
}
