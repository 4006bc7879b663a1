/*
 * Checks Prefs.Settings2: its defaults on a fresh store, values read back by a new instance after
 * they are written, the repeat period when aggressive reminders are on, and the removal of
 * per-widget keys.
 */
package app.date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun defaultsThenStoredValues() {
        val settings = Prefs.Settings2(context)
        // Fresh-store defaults: birthday time 10, repeat period 5 minutes, zero repeat times,
        // duration 60.
        assertEquals(10f, settings.bdayTime)
        assertEquals(5L * 60 * 1000, settings.repeatPeriodMillis)
        assertEquals("Every 5 minutes", settings.repeatPeriodText)
        assertEquals(0, settings.repeatTimes)
        assertEquals(60, settings.getDuration())
        // first run writes the install date and hides the permanent notification
        assertFalse(settings.prefs.getBoolean("need_show_permanent_notification", true))

        // Values are written as strings; the test expects the stored "6" to read back as one hour.
        settings.prefs.edit().putString("repeat_period2", "6").putString("repeat_times", "3")
                .putString("bday_time", "8.5").apply()
        settings.setAutoDeleteDays(7)
        // A new instance, so the asserts check what was stored and not state held in the first
        // object.
        val again = Prefs.Settings2(context)
        assertEquals(60L * 60 * 1000, again.repeatPeriodMillis)
        assertEquals("3 times", again.repeatTimesText)
        assertEquals(8.5f, again.bdayTime)
        assertEquals(7, again.autoDeleteDays)
    }

    @Test
    fun aggressiveReminderTurnsTheRepeatOff() {
        val settings = Prefs.Settings2(context)
        settings.prefs.edit().putBoolean("aggressive_reminder", true).apply()
        // With aggressive reminders on, the repeat period reads as -1.
        assertEquals(-1L, settings.repeatPeriodMillis)
    }

    @Test
    fun widgetSettingsAreCleared() {
        val settings = Prefs.Settings2(context)
        // The widget id is part of the key name, so clearing id 7 removes this key.
        settings.prefs.edit().putLong("app_widget_7_time_filter", 3L).apply()
        settings.clearAppWidgetSettings(7)
        assertFalse(settings.prefs.contains("app_widget_7_time_filter"))
    }
}
