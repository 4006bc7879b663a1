/*
 * Walks the settings screens under Robolectric and checks that each choice lands in
 * Prefs.Settings2 or in the app's provider. Helpers fetch the fragment in fragment_content after
 * idling and set list preferences through their change listener. waitUntil polls for results that
 * appear only after the call returns. Network tests start a LocalServer, point server_url at it,
 * and stop it after the test. Birthday data goes in through LocalService.updateBzzzs, and the file
 * picker is built from the very intent the sound screen asked for.
 */
package com.cytatro.ux.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import app.contact.SettingsSnoozeFragment
import app.date.Prefs
import app.provider.BzzzContract
import com.cytatro.filemanager.ui.FilePickerActivity
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport
import com.cytatro.service.LocalService
import com.cytatro.service.PlaybackService
import com.cytatro.ux.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import server.LocalServer
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read builds a new Prefs.Settings2 over the app's preferences rather than
     * keeping one for the whole test.
     */
    private val settings get() = Prefs.Settings2(app)
    /**
     * Set only by startServer. It stays null in tests without a server, and stopServer then does
     * nothing.
     */
    private var server: LocalServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Idles first so the fragment transaction has run. The cast is unchecked, so a wrong T fails
     * only at the caller.
     */
    private fun <T : Fragment> fragmentOf(activity: AppCompatActivity): T {
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_content) as T
    }

    /**
     * The !! makes a missing key fail at lookup rather than later.
     */
    private fun <T : Preference> PreferenceFragmentCompat.pref(key: String): T = findPreference(key)!!

    /** Changes a list preference the way its dialog does. */
    private fun ListPreference.choose(value: String) {
        // The value is set only when the change listener accepts it. A rejected value leaves the
        // preference unchanged.
        if (callChangeListener(value)) this.value = value
    }

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 20 ms each round. It asserts
     * the condition once more at the end, so a timeout fails the test.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun mainOpensSettingsWhichOpensEachScreen() {
        AlarmTestSupport.signApp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drops the intents MainActivity started during setup, so the next one popped is the
        // settings intent.
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.onSettingsClick(View(main))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = fragmentOf<SettingsActivity.SettingsFragment>(activity)
        // Each key must start its own screen, and each started intent is also built into an
        // activity, so every screen has to open without throwing.
        val screens = mapOf("key_sound" to SettingsSoundActivity::class.java, "key_repeat" to SettingsRepeatActivity::class.java,
                "key_snooze" to SettingsSnoozeActivity::class.java, "key_bday" to SettingsBdayActivity::class.java,
                "key_perm_notify" to SettingsPermNotifyActivity::class.java, "key_extended" to SettingsExtendedActivity::class.java,
                "key_alarm_not_working" to AlarmNotWorkingActivity::class.java)
        for ((key, screen) in screens) {
            fragment.pref<Preference>(key).performClick()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            Robolectric.buildActivity(screen, next).setup()
        }
        // duration opens no activity. After idling, a dialog fragment must be the only child of
        // the settings fragment.
        fragment.pref<Preference>("duration").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment.childFragmentManager.fragments.single() is DialogFragment)
    }

    @Test
    fun themeAndFirstDayOfWeekAreStoredAndRead() {
        val activity = Robolectric.buildActivity(SettingsExtendedActivity::class.java).setup().get()
        val fragment = fragmentOf<PreferenceFragmentCompat>(activity)
        // The list value 6 reads back as firstDayOfWeek 6. DARK maps to Prefs.AppTheme.DARK, and
        // the summary becomes the dark string.
        fragment.pref<ListPreference>("first_day_of_week").choose("6")
        assertEquals(6, settings.firstDayOfWeek)
        fragment.pref<ListPreference>("app_theme").choose("DARK")
        assertEquals(Prefs.AppTheme.DARK, settings.appTheme)
        assertEquals(app.getString(R.string.dark), fragment.pref<Preference>("app_theme").summary)
    }

    @Test
    fun snoozeMinutesAreStoredAndRead() {
        val activity = Robolectric.buildActivity(SettingsSnoozeActivity::class.java).setup().get()
        val fragment = fragmentOf<SettingsSnoozeFragment>(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView1)!!
        // Measuring and layout create the child views, so the holder at position 0 exists.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking the first row opens a fragment tagged 15. onDurationSet(15, 20) then stores 20
        // as snoozeMinMinutes.
        assertNotNull(fragment.childFragmentManager.findFragmentByTag("15"))
        fragment.onDurationSet(15, 20)
        assertEquals(20, settings.snoozeMinMinutes)
    }

    @Test
    fun repeatAndPermanentNotificationAreStoredAndRead() {
        val repeat = fragmentOf<PreferenceFragmentCompat>(Robolectric.buildActivity(SettingsRepeatActivity::class.java).setup().get())
        // List value 4 gives a repeat period of 15 minutes, 900000 ms, and leaves repeat_times
        // enabled.
        repeat.pref<ListPreference>("repeat_period2").choose("4")
        assertEquals(15L * 60 * 1000, settings.repeatPeriodMillis)
        assertTrue(repeat.pref<Preference>("repeat_times").isEnabled)

        val perm = fragmentOf<SettingsPermNotifyActivity.SettingsPermNotifyFragment>(
                Robolectric.buildActivity(SettingsPermNotifyActivity::class.java).setup().get())
        // Option 2 is stored as given. A duration of 120 replaces it, while a duration of 1 leaves
        // 120 in place.
        perm.onOptionSelected(android.app.Dialog(app), 2)
        assertEquals(2, settings.permanentNotificationTimeFilter)
        perm.onDurationSet(-1, 120)
        assertEquals(120, settings.permanentNotificationTimeFilter)
        perm.onDurationSet(-1, 1)
        assertEquals(120, settings.permanentNotificationTimeFilter)
    }

    @Test
    fun birthdayTimeChangesEveryBirthday() {
        val birthdays = (1..2).map {
            Bzzz().apply {
                alarm = Bzzz.TYPE_REPEAT_YEAR
                description = "birthday $it"
                dateBirth = Calendar.getInstance()
            }
        }
        // Two yearly reminders with a birth date and one plain reminder are written. Only the two
        // with date_birth set match the queries below.
        LocalService.updateBzzzs(app, null, 0, birthdays + Bzzz().apply { description = "plain" }, false)
        val fragment = fragmentOf<SettingsBdayActivity.BdayPrefsFragment>(
                Robolectric.buildActivity(SettingsBdayActivity::class.java).setup().get())
        // 7:10 is stored as 7 + 10/60 hours, about 7.1667. The rows are polled with waitUntil
        // rather than read once.
        fragment.onTimeSet2(-1, android.widget.TimePicker(fragment.requireActivity()), 7, 10)
        assertEquals(7 + 10 / 60f, settings.bdayTime)
        waitUntil {
            val times = ArrayList<Pair<Int, Int>>()
            app.contentResolver.query(BzzzContract.bzzzUri, null, "date_birth is not null", null, null)!!.use {
                while (it.moveToNext()) Bzzz(it).dateBzzz.let { c -> times.add(c.get(Calendar.HOUR_OF_DAY) to c.get(Calendar.MINUTE)) }
            }
            // Both birthday rows must show hour 7 and minute 10, in cursor order.
            times == listOf(7 to 10, 7 to 10)
        }
        // a second change on the same screen reaches them too
        fragment.pref<ListPreference>("bday_color").choose("3")
        waitUntil {
            app.contentResolver.query(BzzzContract.bzzzUri, null, "date_birth is not null", null, null)!!.use {
                // Reads colorId from each birthday row until the cursor runs out, and both must be
                // 3.
                generateSequence { if (it.moveToNext()) Bzzz(it).colorId else null }.toList() == listOf("3", "3")
            }
        }
    }

    @Test
    fun audioFilePickedInThePickerIsAColoursSound() {
        // Music holds one 16-byte audio file and one text file. The picker must list the folder,
        // never show notes.txt, and return song.mp3.
        val dir = File(android.os.Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        File(dir, "song.mp3").writeBytes(ByteArray(16))
        File(dir, "notes.txt").writeText("x")
        // the host plays any file
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val sound = Robolectric.buildActivity(SettingsSoundActivity::class.java).setup().get()
        val fragment = fragmentOf<SettingsSoundActivity.SoundPrefsFragment>(sound)
        // openFilePicker(2) starts the picker for a result. The same request intent both builds
        // the picker and carries its result back to the sound screen.
        fragment.openFilePicker(2)
        val request = shadowOf(sound).nextStartedActivityForResult

        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, request.intent).setup().get()
        // Idles and lays the list out before each click, because entering a folder changes the
        // rows. It fails if notes.txt is ever listed.
        fun clickRow(name: String) {
            shadowOf(Looper.getMainLooper()).idle()
            val list = picker.findViewById<RecyclerView>(R.id.directory_recycler_view)!!
            list.measure(0, 0); list.layout(0, 0, 1000, 4000)
            val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.item_file_title)!!.text.toString() }
            assertTrue(names.toString(), "notes.txt" !in names)
            list.getChildAt(names.indexOf(name)).performClick()
        }
        clickRow("Music")
        clickRow("song.mp3")
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        shadowOf(sound).receiveResult(request.intent, Activity.RESULT_OK, result)
        // a file on external storage is kept as a private copy
        val stored = Uri.parse(settings.getNotificationSound(1)!!)
        // The pick made with openFilePicker(2) is read from getNotificationSound(1). Its path must
        // end in blue_sound_cached and hold 16 bytes, the size written above.
        assertTrue(stored.toString(), stored.path!!.endsWith("blue_sound_cached"))
        assertEquals(16L, File(stored.path!!).length())
    }

    @Test
    fun silentMainSoundStoresTheSilentSound() {
        val sound = Robolectric.buildActivity(SettingsSoundActivity::class.java).setup().get()
        val fragment = fragmentOf<SettingsSoundActivity.SoundPrefsFragment>(sound)
        // An OK result on request 1 with an intent that has no extras must leave slot 0 holding
        // PlaybackService.silentUri and the silent name.
        fragment.onActivityResult(1, Activity.RESULT_OK, Intent())
        assertEquals(PlaybackService.silentUri.toString(), settings.getNotificationSound(0))
        assertEquals(app.getString(R.string.silent), settings.getNotificationSoundName(0))
    }

    private fun startServer() {
        // Port 0 lets the server take a free port. Its url goes into server_url so the screens
        // post there.
        server = LocalServer.start(0)
        settings.setString("server_url", server!!.url())
    }

    @Test
    fun contactUsPostsTheTicketAndShowsTheSuccessDialog() {
        startServer()
        val extended = Robolectric.buildActivity(SettingsExtendedActivity::class.java).setup().get()
        fragmentOf<PreferenceFragmentCompat>(extended).pref<Preference>("support").performClick()
        val request = shadowOf(extended).nextStartedActivityForResult
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java, request.intent).setup().get()
        contact.findViewById<Button>(R.id.btn1)!!.performClick()
        // The first click with empty fields only animates the first field. Once the three fields
        // are filled, the second click sends the ticket.
        assertTrue(contact.findViewById<EditText>(R.id.edit1)!!.animation != null)
        contact.findViewById<EditText>(R.id.edit1)!!.setText("Ann")
        contact.findViewById<EditText>(R.id.edit2)!!.setText("ann@mail.example")
        contact.findViewById<EditText>(R.id.edit3)!!.setText("It rings")
        contact.findViewById<Button>(R.id.btn1)!!.performClick()
        waitUntil { contact.isFinishing }
        // The screen finishes after the post, and the server must then hold exactly one ticket
        // with the typed message.
        assertEquals("It rings", server!!.tickets.single()["message"])
        // The contact screen's result code is handed back to the extended screen, which must show
        // a dialog once idled.
        shadowOf(extended).receiveResult(request.intent, shadowOf(contact).resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun translatePostsTheSignUp() {
        startServer()
        val activity = Robolectric.buildActivity(HelpUsTranslateActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edit1)!!.setText("Ann")
        activity.findViewById<EditText>(R.id.edit2)!!.setText("ann@mail.example")
        activity.findViewById<Button>(R.id.btn1)!!.performClick()
        // With the default spinner choice the click sends nothing. After item 1 is selected, the
        // sign-up reaches the server with the typed email.
        assertTrue(server!!.translators.isEmpty())
        activity.findViewById<android.widget.Spinner>(R.id.spinner1)!!.setSelection(1)
        activity.findViewById<Button>(R.id.btn1)!!.performClick()
        waitUntil { activity.isFinishing }
        assertEquals("ann@mail.example", server!!.translators.single()["email"])
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
