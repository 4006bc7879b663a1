/*
 * Opens MainActivity on a tab stored with setMainTab and checks its toolbar, FAB and list. The
 * tests also cover the drawer tabs, their titles and how the chosen tab is remembered across a new
 * activity and a stop and restart. Further tests check that menu items and buttons start the right
 * screens, and that the calendar shows dots, opens the tapped day and jumps months. idle() moves
 * the clock forward 700 ms, so posted work with short delays also runs.
 */
package com.cytatro.ux

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.calendar.CalendarFragment
import app.date.Prefs
import app.date.SendLogActivity
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport
import com.cytatro.service.LocalService
import com.cytatro.ux.base.BZListFragment
import com.cytatro.ux.imprt.MainImportActivity
import com.cytatro.ux.settings.HelpUsTranslateActivity
import com.cytatro.ux.settings.SettingsActivity
import com.cytatro.ux.sync.SyncPreviewActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Unlike a plain idle, this also runs tasks posted with delays of up to 700 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    private fun open(tab: Int): MainActivity {
        Prefs.Settings2(app).setMainTab(tab)
        // an installed app is signed; the host's package has no signature of its own
        AlarmTestSupport.signApp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * !! fails when no fragment is in the content container.
     */
    private fun MainActivity.content() = supportFragmentManager.findFragmentById(R.id.fragment_content)!!

    /**
     * Takes the next recorded started activity and returns its class name. It fails when nothing
     * was started.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun opensWithToolbarListAndFab() {
        val activity = open(0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fab1).visibility)
        assertTrue(activity.content() is BZListFragment)
        assertEquals(app.getString(R.string.nav_my_reminders), activity.supportActionBar!!.title)
    }

    @Test
    fun eachDrawerTabShowsItsFragmentAndIsRemembered() {
        // Each triple holds a drawer item, the title it must set and the fragment class it must
        // show. Reminders comes last, so the loop ends back on the first tab.
        val tabs = listOf(Triple(R.id.navigation_tab_calendar, R.string.calendar, CalendarFragment::class.java),
                Triple(R.id.navigation_tab_bdays, R.string.nav_bdays, BZListFragment::class.java),
                Triple(R.id.navigation_tab_completed, R.string.nav_completed, BZListFragment::class.java),
                Triple(R.id.navigation_tab_reminders, R.string.nav_my_reminders, BZListFragment::class.java))
        val activity = open(0)
        val drawer = activity.findViewById<NavigationView>(R.id.navigationView)
        for ((id, title, fragment) in tabs) {
            drawer.menu.performIdentifierAction(id, 0)
            idle()
            assertEquals(fragment, activity.content().javaClass)
            assertEquals(app.getString(title), activity.supportActionBar!!.title)
        }
        // Birthdays is picked last. The fresh activity below is built without setMainTab, so it
        // must restore that tab from what the tap stored.
        drawer.menu.performIdentifierAction(R.id.navigation_tab_bdays, 0)
        idle()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(app.getString(R.string.nav_bdays), again.supportActionBar!!.title)
        // The restored fragment's "extra_type" argument must be 4.
        assertEquals(4, again.content().arguments!!.getInt("extra_type"))
    }

    @Test
    fun leavingJustAfterADrawerTapShowsThatTabOnReturn() {
        Prefs.Settings2(app).setMainTab(0)
        AlarmTestSupport.signApp()
        // The same setup as open(), but the controller is kept so the lifecycle can be driven by
        // hand.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.get().findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.navigation_tab_calendar, 0)
        // Paused and stopped right after the tap, with no idle in between, to check that the tab
        // chosen just before leaving is the one shown on return.
        controller.pause().stop()
        idle()
        controller.start().resume()
        idle()
        assertTrue(controller.get().content() is CalendarFragment)
    }

    @Test
    fun menuItemsFabAndDrawerButtonsOpenTheirScreens() {
        val activity = open(0)
        val shadow = shadowOf(activity)
        val expected = mapOf(R.id.menu_main_add_reminder to BZDetailsActivity::class.java,
                R.id.menu_main_add_bday to BDayDetailsActivity::class.java,
                R.id.menu_main_send_reminder to BZDetailsActivity::class.java,
                R.id.menu_main_send_log to SendLogActivity::class.java,
                R.id.menu_main_import to MainImportActivity::class.java,
                R.id.menu_main_sync to SyncPreviewActivity::class.java)
        for ((item, screen) in expected) {
            shadow.clickMenuItem(item)
            idle()
            assertEquals(screen.name, activity.started())
        }
        // The handlers are called directly. The FAB view is passed to all three only because each
        // needs some view argument.
        activity.onFabClick(activity.findViewById(R.id.fab1))
        assertEquals(BZDetailsActivity::class.java.name, activity.started())
        activity.onSettingsClick(activity.findViewById(R.id.fab1))
        assertEquals(SettingsActivity::class.java.name, activity.started())
        activity.onTranslateClick(activity.findViewById(R.id.fab1))
        assertEquals(HelpUsTranslateActivity::class.java.name, activity.started())
    }

    @Test
    fun calendarShowsDotsMovesMonthsAndOpensTheTappedDay() {
        val day15 = Bzzz().apply {
            description = "Dentist"
            dateBzzz = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 15) }
        }
        LocalService.updateBzzzs(app, null, -1, listOf(day15), false)
        val activity = open(1)
        val calendar = activity.content() as CalendarFragment
        val pager = calendar.calendarView.findViewById<ViewPager>(R.id.viewPager1)
        // every cell with dots in the pages in memory: only the 15th of this month
        val cells = (0 until pager.childCount).flatMap { page ->
            val grid = pager.getChildAt(page) as RecyclerView
            (0 until grid.childCount).map { grid.getChildAt(it) }
        }
        // A cell counts as dotted when its linear1 container has any children.
        val dotted = cells.filter { it.findViewById<android.widget.LinearLayout>(R.id.linear1).childCount > 0 }
        assertEquals(listOf("15"), dotted.map { it.findViewById<TextView>(R.id.date).text.toString() })

        dotted[0].performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CalendarDayActivity::class.java.name, next.component!!.className)
        // An ISO date written as yyyy-MM-dd puts the day in characters 8 and 9, so "15" confirms
        // the tapped day.
        assertTrue(next.getStringExtra("extra_day")!!.substring(8, 10) == "15")

        val now = Calendar.getInstance()
        // Fast scroll is opened first, and then the month picker's callback is invoked directly.
        shadowOf(activity).clickMenuItem(R.id.menu_main_fast_scroll)
        calendar.onMonthYearPicked(now.get(Calendar.YEAR) + 1, now.get(Calendar.MONTH), -1)
        // Picking the same month one year ahead must move the calendar 12 pages and land in the
        // next year.
        assertEquals(12, calendar.calendarView.position)
        assertEquals(now.get(Calendar.YEAR) + 1, calendar.calendarView.month.get(Calendar.YEAR))
    }
}
