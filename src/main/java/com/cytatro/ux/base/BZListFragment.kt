/*
 * Queries reminders through LocalService with a selection chosen by type, narrows them to the day
 * in today, and keeps the result in loaded; show() then filters that by the search text into the
 * adapter. Swipes, the multi-select action mode and the snooze and time dialogs change reminders
 * through LocalService or DateUtils, passing the fragment itself, while onSaved, setFilter,
 * onResume and the rescheduled broadcast all rerun load(). The adapter's selection drives
 * actionMode: the first selected row starts it, the last deselected row ends it, and ending it
 * clears every selection.
 */
package com.cytatro.ux.base

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.date.DateUtils
import app.date.DateUtils.TimeWrapper
import app.date.Prefs
import app.dialog.ConfirmDialogFragment
import app.dialog.DialogHelper
import app.dialog.ReminderActionsDialog
import app.dialog.SnoozeDialogFragment
import app.dialog.TimeDialogFragment
import app.provider.BzzzContract
import app.reminder.list.BzzzListFragment
import app.reminder.list.ReminderItemDecoration
import app.reminder.list.ReminderListAdapter
import app.reminder.list.ReminderListAdapter.SortOrder
import app.reminder.list.ReminderListAdapter.ViewHolderType
import app.reminder.list.SwipeActionCallback
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.service.LocalService
import com.cytatro.service.MessageBox
import com.cytatro.ux.BDayDetailsActivity
import com.cytatro.ux.BZDetailsActivity
import com.cytatro.ux.settings.SettingsSnoozeActivity
import java.lang.ref.WeakReference

/**
 * The reminder list of the main screen's tabs and of the day view. extra_type picks the rows: 3
 * active reminders, 4 birthdays, 2 completed ones, 0 those of the day in extra_today. A tap opens
 * the editor, a swipe right completes and a swipe left snoozes, a long press starts multi-select.
 * The snooze sheet calls back through the BzzzListFragment contract: onSnooze15/30/45/60 are its
 * minute rows, onSnoozeMorning/Lunch/Evening its times of day, onSnoozeOther "other" and
 * onSnoozeSettings its settings button.
 */
class BZListFragment : BzzzListFragment(), ReminderListAdapter.OnItemClickListener, MessageBox,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, ActionMode.Callback,
        ConfirmDialogFragment.ConfirmDialogCallback, TimeDialogFragment.TimeSetCallback {

    /**
     * Stays 3 when the fragment has no arguments; setFilter can change it later and reloads.
     */
    private var type = 3
    /**
     * Null except in the day view; it is also handed to the adapter and narrows load() to that
     * date.
     */
    private var today: TimeWrapper? = null
    /**
     * Used once by show() to scroll to one reminder, then cleared so later reloads keep the user's
     * scroll position.
     */
    private var focusedBzzz: Uri? = null
    /**
     * When true, the focused row is also selected, which starts the action mode.
     */
    private var activateActions = false
    /**
     * Search text applied in show(); an empty string keeps every loaded row.
     */
    private var query = ""
    /**
     * The last query result before the search filter; delete-all removes this whole list, not only
     * the rows matching the search.
     */
    private var loaded: List<Bzzz> = ArrayList()
    /**
     * Non-null while multi-select is active, which makes a tap toggle a row instead of opening it.
     */
    private var actionMode: ActionMode? = null
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only reload a resumed
     * fragment.
     */
    private val rescheduledReceiver = RescheduledReceiver(this)
    /**
     * Assigned in onCreateView; show() and toggle() use these, so they must not run before the
     * view exists.
     */
    lateinit var adapter: ReminderListAdapter
    lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            type = it.getInt("extra_type", 3)
            // The day arrives as a string and is parsed into a TimeWrapper; if it is missing,
            // today stays null.
            today = it.getString("extra_today")?.let { day -> TimeWrapper(day) }
            focusedBzzz = it.getParcelable("focused_bzzz")
            activateActions = it.getBoolean("activate_actions", false)
        }
        // Delete all and auto-delete, which MainActivity shows on the completed tab
        setHasOptionsMenu(type == 2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_bzlist, container, false)
        // The !! makes a layout without these ids fail here, rather than later in show().
        emptyView = root.findViewById<View>(R.id.text1)!!
        recyclerView = root.findViewById<RecyclerView>(R.id.recyclerView1)!!
        // Section headers are off unless extra_need_sections is set; today lets the adapter lay
        // rows out for that day.
        adapter = ReminderListAdapter(requireActivity(), arguments?.getBoolean("extra_need_sections") ?: false, today)
        adapter.listener = this
        recyclerView.layoutManager = BZListLayoutManager(requireContext())
        recyclerView.addItemDecoration(ReminderItemDecoration(requireContext()))
        recyclerView.adapter = adapter
        // The second argument is false only on the completed tab (type 2).
        ItemTouchHelper(SwipeActionCallback(this, type != 2)).attachToRecyclerView(recyclerView)
        // Each row gets its long-click listener as it is attached, so recycled rows are covered
        // too.
        recyclerView.addOnChildAttachStateChangeListener(LongClickAttacher(this))
        return root
    }

    override fun onResume() {
        super.onResume()
        // Registering before load() means a reschedule broadcast that arrives after this refresh
        // triggers another reload.
        requireActivity().registerReceiver(rescheduledReceiver, IntentFilter("com.cytatro.pro.action_rescheduled"))
        load()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // would throw.
        requireActivity().unregisterReceiver(rescheduledReceiver)
    }

    fun load() {
        // Detached from its activity, the fragment skips the reload silently.
        val context = activity ?: return
        // Example: a dismissed DAILY reminder matches the active selection, because its alarm is
        // not ONCE; only a dismissed ONCE reminder counts as completed.
        val selection = when (type) {
            2 -> "status=? and alarm=?"
            4 -> "date_birth is not null and date_birth!=''"
            0 -> null
            else -> "(status is not ? or alarm is not ?) and (date_birth is null or date_birth='')"
        }
        // Only types 2 and 3 get arguments, bound in order to status and alarm.
        val args = if (type == 2 || type == 3) arrayOf("DISMISSED", "ONCE") else null
        val list = LocalService.queryBzzzs(context, selection, args)
        // A local copy lets the null check and the filter below use the same value.
        val day = today
        // The day view keeps what fires on that day or was snoozed to it
        loaded = if (day == null) list else list.filter {
            DateUtils.shouldFire(day, it, DateUtils.StartDateExclusion(day)) ||
                    it.status == "SNOOZED" && it.dateBzzzSnoozed?.let { s -> DateUtils.isSameDate(day, TimeWrapper(s)) } == true
        }
        show()
    }

    private fun show() {
        // Matching ignores case, so "milk" finds "Buy Milk".
        val items = loaded.filter { query.isEmpty() || it.description.contains(query, true) }.toMutableList()
        // Each shown reminder is tagged as a reminder row; reminderAt relies on this tag to skip
        // other row types in adapter.items.
        for (bzzz in items) bzzz.viewHolderType = ViewHolderType.REMINDER
        // The day view sorts by time of day, the completed tab newest first, and every other type
        // by date.
        adapter.updateItems(items, when (type) {
            0 -> SortOrder.HHMM
            2 -> SortOrder.DATE_DESC_HHMM
            else -> SortOrder.DATE
        })
        adapter.notifyDataSetChanged()
        emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // The focus is cleared before the lookup, so a reminder missing from the list is not
        // searched for again.
        val focused = focusedBzzz ?: return
        focusedBzzz = null
        // A non-numeric id from the URI becomes null.
        val id = BzzzContract.getBzzzId(focused).toLongOrNull()
        // The search runs over adapter.items, because the adapter's sorted order (with any section
        // rows) decides the scroll position.
        val position = adapter.items.indexOfFirst { it.viewHolderType == ViewHolderType.REMINDER && it.id == id }
        if (position >= 0) {
            recyclerView.scrollToPosition(position)
            if (activateActions) toggle(position)
        }
    }

    /**
     * Returns null for positions outside the list, including -1 from a detached view, and for
     * non-reminder rows.
     */
    private fun reminderAt(position: Int): Bzzz? =
            adapter.items.getOrNull(position)?.takeIf { it.viewHolderType == ViewHolderType.REMINDER }

    /**
     * Positions that no longer hold a reminder row are dropped.
     */
    private fun selectedBzzzs(): List<Bzzz> = adapter.selectedPositions.mapNotNull { reminderAt(it) }

    fun toggle(position: Int) {
        // Header rows and invalid positions cannot be selected.
        reminderAt(position) ?: return
        adapter.toggleSelection(position)
        adapter.notifyDataSetChanged()
        // Example: selecting A starts the mode (titled "1" in onCreateActionMode), selecting B
        // retitles it "2", and deselecting both finishes it. If the activity is not an
        // AppCompatActivity, no mode starts.
        when {
            adapter.selectedCount == 0 -> actionMode?.finish()
            actionMode == null -> actionMode = (activity as? AppCompatActivity)?.startSupportActionMode(this)
            else -> actionMode?.title = adapter.selectedCount.toString()
        }
    }

    override fun onItemClick(view: View, position: Int) {
        val bzzz = reminderAt(position) ?: return
        val activity = activity ?: return
        when {
            // During multi-select a tap toggles the row; outside it, rows with a birth date open
            // the birthday editor.
            actionMode != null -> toggle(position)
            bzzz.dateBirth != null -> BDayDetailsActivity.launch(activity, view, bzzz)
            else -> BZDetailsActivity.launch(activity, view, bzzz)
        }
    }

    /** A swiped row: done (swiped right) completes it, otherwise the snooze sheet opens. */
    override fun onItemSwiped(position: Int, done: Boolean) {
        val bzzz = reminderAt(position) ?: return
        // Rebinding puts the swiped row back in place; the row only changes when load() runs
        // again.
        adapter.notifyItemChanged(position)
        if (done) complete(listOf(bzzz)) else snooze(listOf(bzzz))
    }

    /**
     * The reminders are changed in place and marked unsynced before being written with request
     * code 0.
     */
    private fun complete(bzzzs: List<Bzzz>) {
        for (bzzz in bzzzs) {
            bzzz.status = "DISMISSED"
            bzzz.synced = false
        }
        LocalService.updateBzzzs(requireContext(), this, 0, bzzzs)
    }

    private fun snooze(bzzzs: List<Bzzz>) {
        // The sheet's choice comes back through the onSnooze callbacks below, together with the
        // same reminders.
        SnoozeDialogFragment.newInstance(bzzzs).show(childFragmentManager, "snooze")
    }

    private fun delete(bzzzs: List<Bzzz>) {
        LocalService.deleteBzzzs(requireContext(), this, 0, bzzzs)
    }

    /**
     * Every save reloads, whatever the request code.
     */
    override fun onSaved(requestCode: Int) {
        load()
    }

    private fun snoozeMinutes(bzzzs: List<Bzzz>, minutes: Int) {
        // Example: 15 minutes gives 15 × 60,000 = 900,000 ms.
        DateUtils.snoozeAlarmsByMillis(requireContext(), bzzzs, minutes * android.text.format.DateUtils.MINUTE_IN_MILLIS, this)
    }

    /**
     * The length comes from the settings at call time, so this row's number of minutes can differ
     * from 15.
     */
    override fun onSnooze15(reminders: List<Bzzz>) = snoozeMinutes(reminders, Prefs.Settings2(requireContext()).snoozeMinMinutes)

    override fun onSnooze30(reminders: List<Bzzz>) = snoozeMinutes(reminders, Prefs.Settings2(requireContext()).snooze30Minutes)

    override fun onSnooze45(reminders: List<Bzzz>) = snoozeMinutes(reminders, Prefs.Settings2(requireContext()).snooze45Minutes)

    override fun onSnooze60(reminders: List<Bzzz>) = snoozeMinutes(reminders, Prefs.Settings2(requireContext()).snooze60Minutes)

    /**
     * The morning, lunch and evening rows differ only in the object passed to snoozeAlarmsByRuler.
     */
    override fun onSnoozeMorning(reminders: List<Bzzz>) =
            DateUtils.snoozeAlarmsByRuler(requireContext(), reminders, StartTimeSortKey(requireActivity()), this)

    override fun onSnoozeLunch(reminders: List<Bzzz>) =
            DateUtils.snoozeAlarmsByRuler(requireContext(), reminders, DueTimeSortKey(requireActivity()), this)

    override fun onSnoozeEvening(reminders: List<Bzzz>) =
            DateUtils.snoozeAlarmsByRuler(requireContext(), reminders, EndTimeSortKey(requireActivity()), this)

    /**
     * The picker starts at the current time, and the reminders travel as JSON in the dialog's
     * arguments, which survive recreation of the dialog, back to onTimeSet.
     */
    override fun onSnoozeOther(reminders: List<Bzzz>) {
        val dialog = TimeDialogFragment()
        val args = Bundle()
        args.putString("extra_time", TimeWrapper().toIsoString())
        args.putString("extra_bzzz_list", deserializeGson.toJson(reminders))
        dialog.arguments = args
        dialog.show(childFragmentManager, "time")
    }

    override fun onTimeSet(timeWrapper: TimeWrapper?, bzzzList: List<Bzzz>?) {
        // If either value is missing, nothing is snoozed.
        if (timeWrapper != null && bzzzList != null) {
            DateUtils.snoozeAlarmsByRuler(requireContext(), bzzzList, ElapsedTimeComparator(timeWrapper), this)
        }
    }

    override fun onSnoozeSettings() {
        SettingsSnoozeActivity.start(requireContext())
    }

    override fun setFilter(filter: Int) {
        // Switching the type replaces loaded right away; any focus or search text still applies.
        type = filter
        load()
    }

    /** Copy: the editor opens on a new reminder made from the selected one. */
    fun copySelected() {
        // Only the first selected reminder is copied.
        val bzzz = selectedBzzzs().firstOrNull() ?: return
        val copy = Bzzz(bzzz)
        // Clearing both ids and resetting status and sync leaves the copy with no identity or
        // completion from its source.
        copy.id = null
        copy.bzzzId = null
        copy.status = "NEW"
        copy.synced = false
        if (copy.dateBirth != null) BDayDetailsActivity.launch(requireActivity(), null, copy)
        else BZDetailsActivity.launch(requireActivity(), null, copy)
        // Finishing the mode also clears the selection.
        actionMode?.finish()
    }

    /** Send: the editor opens on the selected reminder ready to send it. */
    fun sendSelected() {
        // Only the first selected reminder is sent.
        val bzzz = selectedBzzzs().firstOrNull() ?: return
        BZDetailsActivity.launch(requireActivity(), null, bzzz, false, true)
        actionMode?.finish()
    }

    override fun onQueryTextSubmit(text: String?): Boolean = onQueryTextChange(text)

    override fun onQueryTextChange(text: String?): Boolean {
        // A null query counts as empty, which shows every loaded row.
        query = text ?: ""
        show()
        return true
    }

    override fun onClose(): Boolean {
        onQueryTextChange("")
        // Returning false lets the SearchView carry out its usual close.
        return false
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // The completed tab offers only delete; the item ids 1 to 4 are matched in
        // onActionItemClicked.
        if (type != 2) {
            menu.add(0, 1, 0, R.string.complete)
            menu.add(0, 2, 0, R.string.snooze)
        }
        menu.add(0, 3, 0, R.string.lists_delete)
        if (type != 2) menu.add(0, 4, 0, R.string.more)
        mode.title = adapter.selectedCount.toString()
        return true
    }

    /**
     * The menu built in onCreateActionMode never changes, so false reports no update.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // The selection is read first, because finishing the mode clears it.
        val bzzzs = selectedBzzzs()
        when (item.itemId) {
            1 -> complete(bzzzs)
            2 -> snooze(bzzzs)
            3 -> delete(bzzzs)
            4 -> {
                ReminderActionsDialog().show(childFragmentManager, "more")
                // "More" keeps the mode and its selection open while its dialog shows.
                return true
            }
        }
        // Every other item, including an unknown id, ends multi-select.
        mode.finish()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Each selected position is toggled off, iterating over a copy of the positions.
        for (position in adapter.selectedPositions.toList()) adapter.toggleSelection(position)
        // With this reset, the next selection starts a fresh mode.
        actionMode = null
        adapter.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_main_delete_all -> {
                // Request code 1 is the one that onPositive checks before deleting.
                DialogHelper.showConfirmDialogByRes(this, 1, R.string.are_you_sure, R.string.ok)
            }
            R.id.menu_main_auto_delete -> {
                // none, 7, 28 or 90 days; the archive run that AlarmService starts deletes the older ones
                val days = intArrayOf(0, 7, 28, 90)
                // Example: 0 is labelled with the "none" string, and 7 uses the x_days plural for
                // 7.
                val labels = days.map { if (it == 0) getString(R.string.none) else resources.getQuantityString(R.plurals.x_days, it, it) }
                AlertDialog.Builder(requireContext()).setTitle(R.string.lists_auto_delete)
                        .setItems(labels.toTypedArray()) { _, which ->
                            Prefs.Settings2(requireContext()).setAutoDeleteDays(days[which])
                            AlarmService.sendAlarm(requireContext())
                        }.show()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Both handled items report true; any other item goes to the superclass.
        return true
    }

    override fun onPositive(reqCode: Int) {
        // Deletes everything the current type loaded, even rows hidden by the search text.
        if (reqCode == 1) delete(loaded)
    }

    /**
     * Only the positive answer acts; the neutral and negative answers do nothing.
     */
    override fun onNeutral(reqCode: Int) {
    }

    override fun onNegative(reqCode: Int) {
    }

    private class RescheduledReceiver(fragment: BZListFragment) : BroadcastReceiver() {
        /**
         * The weak reference keeps the receiver from holding the fragment alive; once the fragment
         * is gone, broadcasts are ignored.
         */
        private val fragmentRef = WeakReference(fragment)

        override fun onReceive(context: Context?, intent: Intent?) {
            fragmentRef.get()?.load()
        }
    }

    /** Long press on a reminder row starts or extends the multi-select. */
    private class LongClickAttacher(fragment: BZListFragment) : RecyclerView.OnChildAttachStateChangeListener {
        private val fragmentRef = WeakReference(fragment)

        override fun onChildViewAttachedToWindow(view: View) {
            // Each attach sets a new listener, replacing the one from the view's earlier use.
            view.setOnLongClickListener {
                val fragment = fragmentRef.get()
                // A view no longer in the adapter gives -1, which toggle ignores through
                // reminderAt.
                fragment?.toggle(fragment.recyclerView.getChildAdapterPosition(view))
                // The long press is consumed only while the fragment still exists.
                fragment != null
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
        }
    }
}
