package app.reminder.list

import com.cytatro.io.model.Bzzz

/**
 * Contract for list screens. Each show method receives a result list. SwipeActionCallback holds a
 * weak reference to it.
 */
abstract class BzzzListFragment : GsonFragment() {

    abstract fun setItemChecked(position: Int, checked: Boolean)

    abstract fun showItems(result: List<Bzzz>)

    abstract fun clearItems()

    abstract fun showActive(result: List<Bzzz>)

    abstract fun showCompleted(result: List<Bzzz>)

    abstract fun showUpcoming(result: List<Bzzz>)

    abstract fun showExpired(result: List<Bzzz>)

    abstract fun setFilter(filter: Int)

    abstract fun showFiltered(result: List<Bzzz>)

    abstract fun showArchived(result: List<Bzzz>)

    abstract fun showDeleted(result: List<Bzzz>)
}
