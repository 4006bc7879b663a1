/*
 * Shows a month calendar inside a pull-to-refresh layout and keeps its toolbar menu and sync
 * spinner up to date. onAttach must run before onCreate: it creates prefsWrapper, which onCreate
 * reads, and registers two broadcast receivers that onDetach unregisters. onCreateView wires the
 * CalendarView, the SwipeRefreshLayout and the fab, and starts the calendar at the page offset
 * passed in arguments. The nested receivers and listeners hold the fragment only through a
 * WeakReference and do nothing once it is gone. updateTodayButton sets a flag and invalidates the
 * menu, and onPrepareOptionsMenu then applies that flag to the today item.
 */
package app.calendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.date.DateUtils
import app.date.DateUtils.TimeWrapper
import app.date.Prefs
import app.dialog.DialogHelper
import app.dialog.MonthYearDialogFragment
import app.network.SyncAdapter
import app.reminder.list.GsonFragment
import com.cytatro.pro.R
import com.cytatro.ui.CalendarView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference
import java.util.Calendar

class CalendarFragment : GsonFragment(), MonthYearDialogFragment.MonthYearPickedListener {

    /**
     * Year and month captured when the month picker is opened; onMonthYearPicked measures the
     * picked month's offset from them.
     */
    private var selectedYear: Int = 0
    private var selectedMonth: Int = 0

    override fun onMonthYearPicked(year: Int, month: Int, day: Int) {
        // month offset relative to the date stored when the picker was opened
        val positionDiff = (year - selectedYear) * 12 + (month - selectedMonth)
        // selectedYear and selectedMonth are set to now before the picker opens, so the offset
        // counts from the current month. For example, opened in month 10 of year Y and picking
        // month 1 of year Y+1 gives 12 + (1 - 10) = 3.
        calendarView.setPosition(positionDiff)
        updateTodayButton()
    }

    /**
     * Reads calendarView, so it must not run before onCreateView. Both month and year are
     * compared, so the same month in another year still shows the button.
     */
    fun updateTodayButton() {
        val now = DateUtils.TimeWrapper()
        val currentTime = calendarView.month
        showTodayButton = currentTime.get(Calendar.MONTH) != now.month ||
                currentTime.get(Calendar.YEAR) != now.year
        activity?.invalidateOptionsMenu()
    }

    /**
     * Maps the status extra onto the refresh spinner. 1 starts it. 2 stops it, and 2 is also used
     * when the extra or the intent is missing. 3 stops it and shows an error dialog with the
     * bug-report text, or an empty string, only while the fragment is visible. Other values are
     * ignored.
     */
    private class SyncStatusReceiver(fragment: CalendarFragment) : BroadcastReceiver() {

        private val fragmentRef: WeakReference<CalendarFragment> = WeakReference(fragment)

        override fun onReceive(context: Context?, intent: Intent?) {
            val fragment = fragmentRef.get() ?: return
            when (intent?.getIntExtra("extra_status", 2) ?: 2) {
                3 -> {
                    fragment.swipeRefreshLayout.isRefreshing = false
                    if (fragment.isVisible) {
                        DialogHelper.showErrorDialog(
                                fragment,
                                -1,
                                intent?.getStringExtra("android.intent.extra.BUG_REPORT") ?: ""
                        )
                    }
                }
                1 -> fragment.swipeRefreshLayout.isRefreshing = true
                2 -> fragment.swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * Redraws the calendar on every rescheduled broadcast, whatever the intent carries.
     */
    private class RescheduledReceiver(fragment: CalendarFragment) : BroadcastReceiver() {

        private val fragmentRef: WeakReference<CalendarFragment> = WeakReference(fragment)

        override fun onReceive(context: Context?, intent: Intent?) {
            val fragment = fragmentRef.get() ?: return
            fragment.calendarView.refresh()
        }
    }

    private class CalendarPositionListener(fragment: CalendarFragment) : CalendarView.OnSurfListener {

        private val fragmentRef: WeakReference<CalendarFragment> = WeakReference(fragment)

        /**
         * Each page change refreshes the today flag and forwards the new position to the host, if
         * the host implements PageChangeListener.
         */
        override fun onPositionChanged(position: Int) {
            val fragment = fragmentRef.get() ?: return
            fragment.updateTodayButton()
            fragment.pageChangeListener?.get()?.onPageChanged(position)
        }
    }

    private class RefreshListener(fragment: CalendarFragment) : SwipeRefreshLayout.OnRefreshListener {

        private val fragmentRef: WeakReference<CalendarFragment> = WeakReference(fragment)

        /**
         * Only requests the sync. The spinner is stopped later by SyncStatusReceiver when a status
         * 2 or 3 broadcast arrives.
         */
        override fun onRefresh() {
            val fragment = fragmentRef.get() ?: return
            SyncAdapter.requestSync(fragment.activity ?: return, true, true)
        }
    }

    private lateinit var prefsWrapper: Prefs.Settings2
    /**
     * Created once per fragment instance, so the same objects are registered in onAttach and
     * unregistered in onDetach.
     */
    private val rescheduledReceiver = RescheduledReceiver(this)
    private val syncStatusReceiver = SyncStatusReceiver(this)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var position = 0
    /**
     * Set only when the host context implements the interface. Weak, so the fragment never keeps
     * the host alive.
     */
    private var pageChangeListener: WeakReference<PageChangeListener>? = null
    private var itemClickListener: WeakReference<ItemClickListener>? = null
    lateinit var calendarView: CalendarView
    lateinit var fab: FloatingActionButton
    private var showTodayButton: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            prefsWrapper = Prefs.Settings2(it)
            it.registerReceiver(rescheduledReceiver, IntentFilter("com.cytatro.pro.action_rescheduled"))
            it.registerReceiver(syncStatusReceiver, IntentFilter("com.cytatro.pro.action_sync_status_change"))

            if (context is PageChangeListener)
                pageChangeListener = WeakReference(context)
            if (context is ItemClickListener)
                itemClickListener = WeakReference(context)
        }
    }

    /**
     * screen_is_narrow can differ between configurations, so the fab visibility is recomputed here
     * as well as in onCreateView.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        fab.visibility = if (resources.getBoolean(R.bool.screen_is_narrow)) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Offset in months from the current month; 0, the default, shows the current month.
        position = arguments?.getInt(CALENDAR_POSITION, 0) ?: 0

        // Seeds the first day of the week once from the locale: Sunday stores "0" and Saturday
        // stores "6". For any other first day the flag stays unset, so this check runs again on
        // every onCreate.
        if (!prefsWrapper.prefs.getBoolean("first_day_of_week_set", false))
            when (Calendar.getInstance().firstDayOfWeek) {
                Calendar.SUNDAY -> {
                    prefsWrapper.setFirstDayOfWeek("0")
                    prefsWrapper.setFirstDayOfWeekSet(true)
                }
                Calendar.SATURDAY -> {
                    prefsWrapper.setFirstDayOfWeek("6")
                    prefsWrapper.setFirstDayOfWeekSet(true)
                }
            }

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_calendar, container, false)

        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
        calendarView = root.findViewById(R.id.calendarView1)

        fab = root.findViewById(R.id.fab1)

        calendarView.setOnSurfListener(CalendarPositionListener(this))
        calendarView.setPosition(position)
        // The click callback is passed to the calendar only if the host implements
        // ItemClickListener and is still referenced.
        itemClickListener?.get()?.let { calendarView.setCustomOnItemClickCallback(it) }

        swipeRefreshLayout.setOnRefreshListener(RefreshListener(this))
        fab.visibility = if (resources.getBoolean(R.bool.screen_is_narrow)) View.VISIBLE else View.GONE

        updateTodayButton()

        return root
    }

    /**
     * Mirrors onAttach so neither receiver stays registered on the activity after the fragment
     * leaves it.
     */
    override fun onDetach() {
        super.onDetach()
        activity?.let {
            it.unregisterReceiver(rescheduledReceiver)
            it.unregisterReceiver(syncStatusReceiver)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_main_fast_scroll -> {
                // Records now as the baseline for onMonthYearPicked and opens the picker at the
                // current month, not at the page being shown.
                val now = TimeWrapper()
                selectedMonth = now.month
                selectedYear = now.year

                val selectedTime = TimeWrapper(now)

                val monthYearDialog = MonthYearDialogFragment()
                val args = Bundle()
                args.putString("extra_time", selectedTime.toIsoString())
                monthYearDialog.arguments = args
                monthYearDialog.show(childFragmentManager, "0")
                true
            }
            R.id.menu_main_today -> {
                // Returns to today by replacing this fragment with a new instance at position 0,
                // rather than moving the existing view. Returns false when there is no activity.
                activity?.supportFragmentManager?.apply {
                    beginTransaction()
                            .replace(R.id.fragment_content, CalendarFragment().apply {
                                arguments = Bundle().apply {
                                    putInt(CALENDAR_POSITION, 0)
                                }
                            })
                            .commit()
                } ?: return false
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.menu_main_today)?.apply {
            // Uses the flag last computed by updateTodayButton.
            isVisible = showTodayButton
        }
        super.onPrepareOptionsMenu(menu)
    }

    interface ItemClickListener {

        fun onItemClick(view: View, date: TimeWrapper)

    }

    companion object {

        private val TAG = CalendarFragment::class.java.simpleName

        /**
         * Argument key for the starting page offset read in onCreate.
         */
        private const val CALENDAR_POSITION = "extra_position"

    }

    interface PageChangeListener {

        fun onPageChanged(newPosition: Int)

    }

}
