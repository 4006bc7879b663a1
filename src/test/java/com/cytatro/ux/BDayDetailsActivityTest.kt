/*
 * Drives the birthday editor as a user would. It starts BDayDetailsActivity with a new birthday
 * reminder passed as JSON in extra_bzzz, enters a name, picks the day, the month and optionally
 * the year in the date dialog, saves, and drains the services that saving starts. saveBirthday
 * checks the single stored row against nextBirthday and the screen title, then returns both for
 * each test's own checks. nextBirthday works out the expected ring time on its own, apart from the
 * app's code.
 */
package com.cytatro.ux

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.date.DateUtils
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.io.model.Bzzz
import com.cytatro.service.AlarmTestSupport
import com.cytatro.pro.R
import com.cytatro.ux.widget.BDayCountdownWidget
import net.simonvt.numberpicker.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The birth date's next occurrence after now, at its time: when a saved birthday rings. */
fun nextBirthday(bzzz: Bzzz): Calendar = (bzzz.dateBirth!!.clone() as Calendar).apply {
    set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
    // after is strict, so a birth date that falls earlier this year, or at this very moment, rolls
    // over to next year.
    if (!after(Calendar.getInstance())) add(Calendar.YEAR, 1)
}

@RunWith(RobolectricTestRunner::class)
class BDayDetailsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clicks post dialogs and updates to the main looper; idle runs them before the next step
     * reads the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the birthday editor, names the person, picks 14 March (of 1990 when a year is given) and saves. */
    private fun saveBirthday(name: String, year: Int?): Pair<BDayDetailsActivity, Bzzz> {
        val bzzz = BDayDetailsActivity.createBirthdayBzzz(app, DateUtils.TimeWrapper())
        val activity = Robolectric.buildActivity(BDayDetailsActivity::class.java, Intent(app, BDayDetailsActivity::class.java)
                .putExtra("extra_bzzz", ImmLeakFixActivity.toJson(bzzz))).setup().get()
        idle()
        activity.findViewById<EditText>(R.id.edit1).setText(name)
        activity.findViewById<android.view.View>(R.id.text1).performClick()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The month picker takes Calendar's zero-based month, so MARCH is 2.
        dialog.findViewById<NumberPicker>(R.id.numberPicker2).value = Calendar.MARCH
        dialog.findViewById<NumberPicker>(R.id.numberPicker1).value = 14
        if (year != null) dialog.findViewById<NumberPicker>(R.id.numberPicker3).value = year
        else dialog.findViewById<CheckBox>(R.id.check1).isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The title is read before saving and later compared with getBZTitle for the saved row, so
        // the screen and the app's own formula must agree.
        val title = activity.title.toString()
        activity.findViewById<android.view.View>(R.id.btn1).performClick()
        AlarmTestSupport.drain()
        val saved = AlarmTestSupport.rows().single()
        assertEquals(Bzzz.STATUS_NEW, saved.status)
        // The row rings at the birth date's next occurrence, at the birth date's time of day.
        assertEquals(nextBirthday(saved).timeInMillis, saved.dateBzzz.timeInMillis)
        assertEquals(name, saved.description)
        assertEquals(Bzzz.TYPE_REPEAT_YEAR, saved.alarm)
        val birth = DateUtils.TimeWrapper(saved.dateBirth!!)
        assertEquals(Calendar.MARCH, birth.month)
        assertEquals(14, birth.dayOfMonth)
        assertEquals(year != null, birth.isYearValid)
        return activity to saved.also { assertEquals(title, Bzzz.getBZTitle(app, it, DateUtils.TimeWrapper())) }
    }

    @Test
    fun birthdayWithYearIsYearlyAndItsTitleShowsTheAge() {
        // The title's age is the current year minus the year picked.
        val age = DateUtils.TimeWrapper().year - 1990
        val (activity, saved) = saveBirthday("Ann", 1990)
        assertEquals("Ann, " + activity.resources.getQuantityString(R.plurals.x_years_old, age, age), activity.title.toString())
        // the countdown widget shows the age at the coming birthday and the days until it
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(BDayCountdownWidget::class.java, R.layout.appwidget_bday_countdown_blank_layout_dark))
        // The widget's age uses the year of the coming ring time, so it is one more than the
        // title's age when this year's birthday has already passed.
        assertEquals((saved.dateBzzz.get(Calendar.YEAR) - 1990).toString(), view.findViewById<TextView>(R.id.text5).text.toString())
        // Midnight today, so days counts whole days to the ring time, truncated.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val days = TimeUnit.MILLISECONDS.toDays(saved.dateBzzz.timeInMillis - today.timeInMillis).toInt()
        assertEquals(activity.resources.getQuantityString(R.plurals.x_days_left, days, days), view.findViewById<TextView>(R.id.text3).text.toString())
    }

    @Test
    fun birthdayWithoutYearIsYearlyAndItsTitleIsTheName() {
        val (activity, _) = saveBirthday("Bob", null)
        assertEquals("Bob", activity.title.toString())
        assertFalse(activity.title.contains(","))
        // Only this case is checked for it: after saving a birthday without a year, the editor is
        // finishing.
        assertTrue(activity.isFinishing)
    }
}
