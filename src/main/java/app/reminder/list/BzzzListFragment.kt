/*
 * Declares the reminder-list callbacks a concrete fragment must supply: swipe results, snooze
 * choices applied to a list of reminders, the snooze settings entry and a filter.
 * SwipeActionCallback calls onItemSwiped.
 */
package app.reminder.list

import com.cytatro.io.model.Bzzz

abstract class BzzzListFragment : GsonFragment() {

    abstract fun onItemSwiped(position: Int, done: Boolean)

    abstract fun onSnooze15(reminders: List<Bzzz>)

    abstract fun onSnoozeSettings()

    abstract fun onSnooze30(reminders: List<Bzzz>)

    abstract fun onSnooze45(reminders: List<Bzzz>)

    abstract fun onSnooze60(reminders: List<Bzzz>)

    abstract fun onSnoozeEvening(reminders: List<Bzzz>)

    abstract fun setFilter(filter: Int)

    abstract fun onSnoozeLunch(reminders: List<Bzzz>)

    abstract fun onSnoozeMorning(reminders: List<Bzzz>)

    abstract fun onSnoozeOther(reminders: List<Bzzz>)
}
