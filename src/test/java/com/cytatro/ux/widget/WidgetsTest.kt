/*
 * Robolectric tests of the widgets, the permanent notification, the quick-settings tiles, two
 * small activities, and the entry points for share links and watch messages. Each test saves
 * reminders, creates a widget through the shadow AppWidgetManager and reads the views its provider
 * set. Clicks that lead to JobIntentService work are captured by ShadowWorkCapture and replayed
 * with runAll, after which the views are read again. The @Before step clears both the captured
 * work and JobIntentService's static cache of enqueuers, because either one would otherwise carry
 * state over from an earlier test.
 */
package com.cytatro.ux.widget

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import app.date.Prefs
import app.provider.BzzzContract
import com.android.internal.view.menu.MenuBuilder
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport.save
import com.cytatro.service.QuickSettingsAddService
import com.cytatro.service.QuickSettingsMicService
import com.cytatro.ux.BDayDetailsActivity
import com.cytatro.ux.BZDetailsActivity
import com.cytatro.wear.WearListenerService
import com.google.android.gms.wearable.MessageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkCapture::class])
class WidgetsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * createWidget runs the provider's update for the new id, and getViewFor returns the views
     * that update set.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun clearWork() {
        // works is static, so without this runAll would replay work left behind by an earlier
        // test.
        ShadowWorkCapture.works.clear()
        // JobIntentService keeps each service's enqueuer, with the job scheduler of an earlier test.
        androidx.core.app.JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer")
                .apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun textOf(widgetId: Int, id: Int) = text(widgets.getViewFor(widgetId), id)

    @Test
    fun birthdayCountdownShowsNextBirthdayWithAge() {
        // The next birthday is ten days ahead at 10:00 and the birth date is thirty years before
        // it, so the widget is expected to show "10 days left" and 30.
        val next = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 10); set(Calendar.HOUR_OF_DAY, 10) }
        save(reminder("Anna", 0).apply {
            alarm = "REPEAT_YEAR"
            dateBzzz = next
            dateBirth = (next.clone() as Calendar).apply { add(Calendar.YEAR, -30) }
        })
        val id = widgets.createWidget(BDayCountdownWidget::class.java, R.layout.appwidget_bday_countdown_blank_layout_dark)
        assertEquals("Anna", textOf(id, R.id.text1))
        assertEquals("10 days left", textOf(id, R.id.text3))
        assertEquals("30", textOf(id, R.id.text5))
    }

    @Test
    fun calendarWidgetShowsMonthWithDotsAndMovesMonth() {
        // With 0 minutes the reminder is due today, so today's cell is expected to hold exactly
        // one dot.
        save(reminder("Dentist", 0, color = "2"))
        val id = widgets.createWidget(CalendarWidget::class.java, R.layout.appwidget_calendar_dark)
        // Builds the expected header for a month offset from now, where 0 gives this month and 1
        // gives the next, using the standalone month-name pattern LLLL.
        val title = { offset: Int ->
            SimpleDateFormat("LLLL yyyy", Locale.getDefault())
                    .format(Calendar.getInstance().apply { add(Calendar.MONTH, offset); set(Calendar.DAY_OF_MONTH, 1) }.time)
        }
        assertEquals(title(0), textOf(id, R.id.text1))

        val factory = Robolectric.buildService(CalendarWidgetAdapterService::class.java).create().get()
                .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        factory.onCreate()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()
        // Each cell from the factory is inflated into a throwaway FrameLayout. single demands
        // exactly one cell whose date equals today's day of the month, so a grid showing that
        // number twice fails here.
        val cell = (0 until factory.count).map { factory.getViewAt(it).apply(app, FrameLayout(app)) }
                .single { text(it, R.id.date) == today }
        assertEquals(1, cell.findViewById<LinearLayout>(R.id.linear1).childCount)
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.image1).visibility)

        // After the click, runAll runs the service work it caused, and the header is expected to
        // move forward one month.
        widgets.getViewFor(id).findViewById<View>(R.id.btn2).performClick()
        ShadowWorkCapture.runAll()
        assertEquals(title(1), textOf(id, R.id.text1))
    }

    @Test
    fun calendarWidgetWeekRowsWrapAfterTheYearsLastWeek() {
        val now = Calendar.getInstance()
        // Counts the months from now to December 2025 as year*12+month. In March 2024 this gives
        // (24300+11)-(24288+2)=21. Once the current month is past December 2025, the count is
        // negative.
        val toDecember2025 = 2025 * 12 + Calendar.DECEMBER - (now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH))
        val id = widgets.createWidget(CalendarWidget::class.java, R.layout.appwidget_calendar_dark)
        // The offset is passed as extra_position, so the widget is drawn for that month with no
        // clicks.
        CalendarWidgetService.updateAllWidgets(app, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("extra_position", toDecember2025))
        val rows = listOf(R.id.textWeekNumber1, R.id.textWeekNumber2, R.id.textWeekNumber3,
                R.id.textWeekNumber4, R.id.textWeekNumber5, R.id.textWeekNumber6)
        // The six week rows are expected to run from 49 to 52 and then 1 and 2 of the next year,
        // not to continue to 53.
        assertEquals(listOf("49", "50", "51", "52", "1", "2"), rows.map { textOf(id, it) })
    }

    @Test
    fun lineWidgetShowsNextReminderAndArrowMovesOn() {
        // The later reminder is saved first, so showing First means the widget orders reminders by
        // due time rather than by save order.
        save(reminder("Second", 120), reminder("First", 60))
        val id = widgets.createWidget(LineWidget::class.java, R.layout.appwidget_line_dark)
        assertEquals("2", textOf(id, R.id.text1))
        assertEquals("First", textOf(id, R.id.text3))

        // After runAll has handled the click on image2, the line is expected to show the next
        // reminder.
        widgets.getViewFor(id).findViewById<View>(R.id.image2).performClick()
        ShadowWorkCapture.runAll()
        assertEquals("Second", textOf(id, R.id.text3))
    }

    @Test
    fun listWidgetListsUpcomingReminders() {
        // Only Soon and Later are expected, in due order; the DISMISSED reminder is left out even
        // though it is due first.
        save(reminder("Later", 120), reminder("Soon", 60), reminder("Done", 30, status = "DISMISSED"))
        val id = widgets.createWidget(ListWidget::class.java, R.layout.appwidget_list_dark)
        val factory = Robolectric.buildService(ListWidgetAdapterService::class.java).create().get()
                .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        factory.onCreate()
        assertEquals(listOf("Soon", "Later"),
                (0 until factory.count).map { text(factory.getViewAt(it).apply(app, FrameLayout(app)), R.id.text2) })
    }

    @Test
    fun configurationStoresThemeAlphaAndFilterAndRefreshes() {
        val id = widgets.createWidget(LineWidget::class.java, R.layout.appwidget_line_dark)
        // Registers LineWidget's provider for the id; the final check expects LineWidgetService
        // work to be enqueued for it.
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, LineWidget::class.java) })
        val activity = Robolectric.buildActivity(WidgetConfigureActivity::class.java,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // radioBtn2 is expected to store the LIGHT theme, and a seek position of 100 is expected
        // to store alpha 100.
        activity.findViewById<RadioButton>(R.id.radioBtn2).isChecked = true
        activity.findViewById<SeekBar>(R.id.seek1).progress = 100
        activity.findViewById<View>(R.id.btn1).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu as MenuBuilder
        // Choosing the popup's item at index 1 is expected to store a time filter of 1.
        menu.performItemAction(menu.getItem(1), 0)
        // Done is expected to store the choices, return RESULT_OK and enqueue LineWidgetService
        // work; the work is only looked for in works, not run.
        shadowOf(activity).clickMenuItem(R.id.menu_widgetconf_done)

        val prefs = Prefs.Settings2(app)
        assertEquals(Prefs.WidgetTheme.LIGHT, prefs.getAppWidgetTheme(id))
        assertEquals(100, prefs.getAppWidgetAlpha(id))
        assertEquals(1L, prefs.getAppWidgetTimeFilter(id))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(ShadowWorkCapture.works.any { it.component!!.className == LineWidgetService::class.java.name })
    }

    @Test
    fun permanentNotificationShowsUpcomingReminderAndArrowMovesOn() {
        // The notification is switched on with time filter 0 straight in the prefs, since no
        // settings screen runs in this test.
        Prefs.Settings2(app).prefs.edit().putInt("permanent_notification_time_filter", 0)
                .putBoolean("need_show_permanent_notification", true).apply()
        save(reminder("Second", 120), reminder("First", 60))
        PermanentNotificationService.enqueueUpdate(app, 0)
        ShadowWorkCapture.runAll()
        // shown reads and inflates notification 0 again on every call, so after the arrow click it
        // sees the views posted last rather than the earlier ones.
        val shown = {
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
                    .contentView.apply(app, FrameLayout(app))
        }
        // The counter is expected to read 1/2 for First and then 2/2 for Second.
        assertEquals("1/2", text(shown(), R.id.text1))
        assertEquals("First", text(shown(), R.id.text3))

        shown().findViewById<View>(R.id.image2).performClick()
        ShadowWorkCapture.runAll()
        assertEquals("2/2", text(shown(), R.id.text1))
        assertEquals("Second", text(shown(), R.id.text3))
    }

    @Test
    fun tilesAndSmallActivitiesOpenTheEditor() {
        // nextStartedActivity takes started intents off the shadow's queue in order, so each check
        // reads the intent from the click just made.
        Robolectric.buildService(QuickSettingsAddService::class.java).create().get().onClick()
        assertEquals(BZDetailsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        Robolectric.buildService(QuickSettingsMicService::class.java).create().get().onClick()
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("extra_start_mic", false))

        val mic = Robolectric.buildActivity(MicActivity::class.java).create().get()
        assertTrue(shadowOf(mic).nextStartedActivity.getBooleanExtra("extra_start_mic", false))
        val bday = Robolectric.buildActivity(BDayActivity::class.java).create().get()
        val editor = shadowOf(bday).nextStartedActivity
        assertEquals(BDayDetailsActivity::class.java.name, editor.component!!.className)
        // BDayActivity is expected to pass on an extra_bzzz string that mentions dateBirth.
        assertTrue(editor.getStringExtra("extra_bzzz")!!.contains("dateBirth"))
    }

    @Test
    fun shareLinkAndWatchMessageSaveReminders() {
        // tx carries the reminder text, with %20 decoded to a space, and tm carries the due time,
        // whose year is checked below.
        Robolectric.buildActivity(BZReceiveActivity::class.java, Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share.example/send?tx=Buy%20milk&tm=2030-01-02T10:00:00"))).create()
        assertEquals(app.getString(R.string.reminder_added), ShadowToast.getTextOfLatestToast())

        // The faked message's path is the package name followed by /set-reminder, and its data is
        // the text as bytes; it carries no time, so the saved reminder is only expected to be due
        // in the future.
        Robolectric.buildService(WearListenerService::class.java).create().get().onMessageReceived(object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = "${app.packageName}/set-reminder"
            override fun getData() = "Call mom".toByteArray()
            override fun getSourceNodeId() = "watch"
        })

        // Every saved row is read through the content provider and turned into a Bzzz until
        // moveToNext fails, and use closes the cursor; the list is expected to hold the shared
        // reminder first.
        val saved = app.contentResolver.query(BzzzContract.bzzzUri, null, null, null, "desc")!!
                .use { c -> generateSequence { if (c.moveToNext()) Bzzz(c) else null }.toList() }
        assertEquals(listOf("Buy milk", "Call mom"), saved.map { it.description })
        assertEquals(2030, saved[0].dateBzzz.get(Calendar.YEAR))
        assertTrue(saved[1].dateBzzz.after(Calendar.getInstance()))
    }
}
