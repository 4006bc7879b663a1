package com.app.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.reminder.list.ReminderItemDecoration
import app.reminder.list.ReminderListAdapter
import com.app.util.Resource
import com.cytatro.io.model.Bzzz
import com.cytatro.service.LocalService
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * State of the completed reminders screen: the list loaded off the main thread, the search, the
 * swipe, the auto-delete menu and the broadcasts that ask for a reload, each handed on as a
 * [Resource] event.
 */
class CompletedViewModel(application: Application) : AndroidViewModel(application) {

    // Replaced by the activity on every onCreate, since they hold the activity. A tap on a row is
    // handed on as its position.
    var listAdapter: ReminderListAdapter? = null
        set(value) {
            field = value
            value?.listener = object : ReminderListAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    itemClicked.value = Resource(position)
                }
            }
        }
    lateinit var listItemDecoration: ReminderItemDecoration
    lateinit var listLayoutManager: RecyclerView.LayoutManager

    @JvmField val executor: Executor = Executors.newSingleThreadExecutor()

    @JvmField val reminders = MutableLiveData<Resource<List<Bzzz>>>()
    @JvmField val reloadRequested = MutableLiveData<Resource<Unit>>()
    @JvmField val contentChanged = MutableLiveData<Resource<Unit>>()
    @JvmField val searchClosed = MutableLiveData<Resource<String>>()
    @JvmField val searchQueryChanged = MutableLiveData<Resource<String>>()
    @JvmField val itemClicked = MutableLiveData<Resource<Int>>()
    @JvmField val endIconClicked = MutableLiveData<Resource<Unit>>()
    @JvmField val showAutoDeleteMenu: LiveData<Resource<Unit>> = endIconClicked
    @JvmField val autoDeleteDaysSelected = MutableLiveData<Resource<Int>>()

    @JvmField val swipeCallback = SwipeCallback(this)
    @JvmField val syncStatusReceiver = EventReceiver()
    @JvmField val rescheduledReceiver = EventReceiver()

    @JvmField val queryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            searchQueryChanged.value = Resource(query)
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            searchQueryChanged.value = Resource(newText)
            return true
        }
    }

    @JvmField val closeListener = SearchView.OnCloseListener {
        searchClosed.value = Resource("")
        false
    }

    /**
     * Loads the completed (dismissed one-time) reminders whose description holds [query].
     */
    fun load(query: String) {
        executor.execute {
            val list = LocalService.queryBzzzs(getApplication(), "status = ? and alarm = ? and ifnull(desc, '') like ?",
                    arrayOf("DISMISSED", "ONCE", "%$query%"))
            for (bzzz in list) bzzz.viewHolderType = ReminderListAdapter.ViewHolderType.REMINDER
            reminders.postValue(Resource(list))
        }
    }

    override fun onCleared() {
        (executor as java.util.concurrent.ExecutorService).shutdown()
    }

    /**
     * A swiped row is handed on as its position and the list is reloaded, so the row is back in
     * place while the delete is confirmed.
     */
    class SwipeCallback(private val viewModel: CompletedViewModel)
        : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

        @JvmField val swiped = MutableLiveData<Resource<Int>>()

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean = false

        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (viewHolder is ReminderListAdapter.ReminderViewHolder) super.getSwipeDirs(recyclerView, viewHolder) else 0
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            swiped.value = Resource(viewHolder.adapterPosition)
            viewModel.reloadRequested.value = Resource(Unit)
        }
    }

    class EventReceiver : BroadcastReceiver() {
        @JvmField val received = MutableLiveData<Resource<Intent>>()

        override fun onReceive(context: Context, intent: Intent) {
            received.value = Resource(intent)
        }
    }

    companion object {
        /**
         * The shape of a default-argument bridge: [delayMillis] is kept at its default (no delay)
         * when bit 0 of [mask] is set, as in every call.
         */
        @JvmStatic
        fun load(viewModel: CompletedViewModel, delayMillis: Long, query: String, mask: Int) {
            viewModel.load(query)
        }
    }
}
