/*
 * Stores reminders through AlarmTestSupport.save, then opens MainActivity on a stored tab, or
 * CalendarDayActivity on one day, and reads what its BZListFragment adapter shows. bzzz() places
 * each reminder a number of days from today at a given hour, and statusOf() looks up a row's
 * status by description. The tests cover which reminders each tab shows and how they are split
 * into sections, toolbar search, swipe actions, delete-all with the auto-delete choice, and the
 * day view.
 */
package com.cytatro.ux

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import app.date.DateUtils
import app.date.Prefs
import app.dialog.SnoozeDialogFragment
import app.provider.BzzzContract
import app.reminder.list.ReminderListAdapter.ViewHolderType
import app.reminder.list.SwipeActionCallback
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport
import com.cytatro.service.AlarmTestSupport.save
import com.cytatro.service.LocalService
import com.cytatro.ux.base.BZListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

/** Reminders saved through LocalService, shown by BZListFragment on the main tabs and the day view. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The date is today moved by days at the given hour with minute 0. Seconds are left as they
     * are now. Status defaults to NEW and alarm to ONCE.
     */
    private fun bzzz(desc: String, days: Int, hour: Int, status: String = "NEW", alarm: String = "ONCE") = Bzzz().apply {
        description = desc
        this.status = status
        this.alarm = alarm
        dateBzzz = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, days)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
        }
    }

    /**
     * Returns null when no row has that description, which is how deletion is checked.
     */
    private fun statusOf(desc: String) = app.contentResolver.query(BzzzContract.bzzzUri, arrayOf("status"), "desc=?", arrayOf(desc), null)!!
            .use { if (it.moveToFirst()) it.getString(0) else null }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(tab: Int): MainActivity {
        // The tab is stored before the activity is built, since MainActivity is expected to open
        // on the stored tab.
        Prefs.Settings2(app).setMainTab(tab)
        // an installed app is signed; the host's package has no signature of its own
        AlarmTestSupport.signApp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * The cast fails if the chosen tab is not showing a list fragment.
     */
    private fun MainActivity.list() = supportFragmentManager.findFragmentById(R.id.fragment_content) as BZListFragment

    private fun BZListFragment.shown() = adapter.items.filter { it.viewHolderType == ViewHolderType.REMINDER }.map { it.description }

    /**
     * A yearly reminder five days ahead, with a birth date 30 years before it.
     */
    private fun birthday() = bzzz("Ann", 5, 10, alarm = "REPEAT_YEAR").apply {
        dateBirth = (dateBzzz.clone() as Calendar).apply { add(Calendar.YEAR, -30) }
    }

    @Test
    fun eachTabShowsItsRemindersInSectionsAndOrder() {
        save(bzzz("A", 2, 9), bzzz("B", 1, 10), bzzz("C", 1, 8), bzzz("D", -1, 9, "DISMISSED"), birthday())
        val reminders = open(0).list()
        // Tab 0 sorts by time: C (tomorrow 8:00), then B (tomorrow 10:00), then A (in two days,
        // 9:00). The dismissed D and the birthday are left out.
        assertEquals(listOf("C", "B", "A"), reminders.shown())
        val types = reminders.adapter.items.map { it.viewHolderType }
        // Tomorrow's section holds C and B, a second section holds A, and the last row closes the
        // list.
        assertEquals(listOf(ViewHolderType.SECTION, ViewHolderType.REMINDER, ViewHolderType.REMINDER,
                ViewHolderType.SECTION, ViewHolderType.REMINDER, ViewHolderType.LAST), types)
        // Tab 2 shows only the birthday and tab 3 only the dismissed reminder.
        assertEquals(listOf("Ann"), open(2).list().shown())
        assertEquals(listOf("D"), open(3).list().shown())
    }

    @Test
    fun searchViewOfTheToolbarNarrowsTheList() {
        save(bzzz("Buy milk", 1, 9), bzzz("Call mum", 1, 10))
        val activity = open(0)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val search = toolbar.menu.findItem(R.id.menu_main_search).actionView as SearchView
        // "MILK" matches "Buy milk", so the search ignores case.
        search.setQuery("MILK", false)
        assertEquals(listOf("Buy milk"), activity.list().shown())
    }

    @Test
    fun swipeRightCompletesAndSwipeLeftSnoozes() {
        save(bzzz("Done me", 1, 9), bzzz("Snooze me", 1, 10))
        val activity = open(0)
        val list = activity.list()
        val callback = SwipeActionCallback(list, true)
        // Position 0 is the section header, so position 1 is "Done me", the earlier of the two.
        callback.onSwiped(list.recyclerView.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.RIGHT)
        assertEquals("DISMISSED", statusOf("Done me"))
        // The status has already changed before idling. Idling lets the list refresh without that
        // row.
        idle()
        assertEquals(listOf("Snooze me"), list.shown())

        // With "Done me" gone, position 1 now holds "Snooze me".
        callback.onSwiped(list.recyclerView.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        idle()
        val sheet = list.childFragmentManager.findFragmentByTag("snooze") as SnoozeDialogFragment
        // The 15-minute choice in the snooze sheet must set the status to SNOOZED.
        sheet.dialog!!.findViewById<View>(R.id.dialog_snooze_15min).performClick()
        assertEquals("SNOOZED", statusOf("Snooze me"))
    }

    @Test
    fun completedTabDeletesAllAndStoresAutoDelete() {
        save(bzzz("Old 1", -2, 9, "DISMISSED"), bzzz("Old 2", -1, 9, "DISMISSED"), bzzz("Active", 1, 9))
        val activity = open(3)
        shadowOf(activity).clickMenuItem(R.id.menu_main_delete_all)
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), activity.list().shown())
        // The dismissed row is gone from the provider, while the active one stays NEW, so
        // delete-all removes only completed reminders.
        assertEquals(null, statusOf("Old 1"))
        assertEquals("NEW", statusOf("Active"))

        shadowOf(activity).clickMenuItem(R.id.menu_main_auto_delete)
        idle()
        // The third choice in the dialog must store 28 days.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals(28, Prefs.Settings2(app).autoDeleteDays)
    }

    @Test
    fun dayViewListsThatDaysRemindersByTime() {
        // "Daily" starts yesterday and repeats daily, so it must also appear on tomorrow's page,
        // at noon.
        save(bzzz("Evening", 1, 18), bzzz("Morning", 1, 8), bzzz("Later", 3, 9),
                bzzz("Daily", -1, 12, alarm = "REPEAT_DAY"))
        // Tomorrow is now plus 24 hours, passed to the activity as an ISO string in "extra_day".
        val tomorrow = DateUtils.TimeWrapper().addMillis(24 * 3600 * 1000L)
        val intent = Intent(app, CalendarDayActivity::class.java).putExtra("extra_day", tomorrow.toIsoString())
        val activity = Robolectric.buildActivity(CalendarDayActivity::class.java, intent).setup().get()
        idle()
        val list = activity.supportFragmentManager.findFragmentById(R.id.fragment_content) as BZListFragment
        // Tomorrow's reminders sorted by hour: 8:00, 12:00, then 18:00. "Later" falls on another
        // day and is left out.
        assertEquals(listOf("Morning", "Daily", "Evening"), list.shown())
        assertTrue(activity.supportActionBar!!.title!!.isNotEmpty())
    }
}
