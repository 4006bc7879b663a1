/*
 * Drives BZDetailsActivity from each way it can be opened (a plain launch, a calendar insert,
 * shared text, an NFC tag, or a reminder serialised into "extra_bzzz") and checks the editor
 * fields and the rows that get saved. route() handles launches that finish straight away and
 * relaunch the activity, while editor() opens the editor directly on a given reminder. Saved state
 * is read back through rows(). The main looper is idled after each click so that posted work,
 * dialogs and saves finish before anything is asserted. The sharing test also runs a LocalServer
 * and makes AsyncTasks run inline.
 */
package com.cytatro.ux

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.widget.EditText
import android.widget.TextView
import app.date.DateUtils
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.io.model.Bzzz
import com.cytatro.io.model.NdefTransport
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.service.AlarmTestSupport.rows
import com.cytatro.ux.widget.BZReceiveActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import server.LocalServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BZDetailsActivityTest {

    /**
     * Application context used to build intents and to read preferences, services and the alarm
     * manager.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task already queued on the main looper without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs a route: the activity turns the intent into a reminder and relaunches itself with it. */
    private fun route(intent: Intent): BZDetailsActivity {
        // The routing instance must finish. Its recorded next started activity carries the built
        // reminder, and a second instance is set up on that intent and idled.
        val first = Robolectric.buildActivity(BZDetailsActivity::class.java, intent).setup().get()
        assertTrue(first.isFinishing)
        val next = shadowOf(first).nextStartedActivity
        return Robolectric.buildActivity(BZDetailsActivity::class.java, next).setup().get().also { idle() }
    }

    /**
     * Skips routing by placing the reminder's JSON straight into "extra_bzzz", the same extra the
     * routed relaunch is expected to carry.
     */
    private fun editor(bzzz: Bzzz) = Robolectric.buildActivity(BZDetailsActivity::class.java, Intent(app, BZDetailsActivity::class.java)
            .putExtra("extra_bzzz", ImmLeakFixActivity.toJson(bzzz))).setup().get().also { idle() }

    /**
     * Idles after the click so that the handler's dialogs and saves are visible to the next line.
     */
    private fun BZDetailsActivity.click(id: Int) {
        findViewById<TextView>(id).performClick()
        idle()
    }

    @Test
    fun newReminderTomorrowWeeklyIsSavedWithItsAlarm() {
        val activity = route(Intent(app, BZDetailsActivity::class.java))
        activity.findViewById<EditText>(R.id.edit1).setText("Water the plants")
        // Taken from the current time, so the chosen date is always one calendar day ahead of when
        // the test runs.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        activity.click(R.id.text5)
        // The click on text5 must leave a DatePickerDialog as the latest dialog, or this cast
        // fails.
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        activity.click(R.id.text2)
        // Picks the fourth entry of the list dialog opened from text2. The assertion below expects
        // this entry to be the weekly repeat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        idle()
        activity.click(R.id.btn1)

        // single() fails on zero rows or on more than one, so the save must have written exactly
        // one reminder.
        val bzzz = rows().single()
        assertEquals("Water the plants", bzzz.description)
        assertEquals(Bzzz.TYPE_REPEAT_WEEK, bzzz.alarm)
        // isSameDate compares only the day, so the time picked by default does not matter.
        assertTrue(DateUtils.isSameDate(DateUtils.TimeWrapper(tomorrow), DateUtils.TimeWrapper(bzzz.dateBzzz)))
        assertTrue(activity.isFinishing)
        // The save's broadcast starts AlarmService, which sets the alarm.
        val service = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, service.component!!.className)
        // A started service is only recorded, so here the service is built by hand and handed its
        // intent.
        Robolectric.buildIntentService(AlarmService::class.java, service).create().handleIntent()
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        assertNotNull(shadowOf(alarmManager).nextScheduledAlarm)
    }

    @Test
    fun reopeningTheSavedReminderEditsIt() {
        // Saving a default reminder once gives a stored row to reopen.
        editor(BZDetailsActivity.createDefault(app)).click(R.id.btn1)
        // The editor opens on the stored row. Since only "Edited" remains afterwards, the second
        // save replaced the row instead of adding a new one.
        val activity = editor(rows().single())
        activity.findViewById<EditText>(R.id.edit1).setText("Edited")
        activity.click(R.id.btn1)
        assertEquals(listOf("Edited"), rows().map { it.description })
    }

    @Test
    fun emptyDescriptionIsStillSaved() {
        // No text is typed, yet saving still produces exactly one row with an empty description.
        route(Intent(app, BZDetailsActivity::class.java)).click(R.id.btn1)
        assertEquals("", rows().single().description)
    }

    @Test
    fun tomorrowSettingStartsANewReminderAtTheNextMorning() {
        // The morning time is stored as decimal hours. 8.5 must become 8:30, because half an hour
        // is 30 minutes.
        Prefs.Settings2(app).prefs.edit().putBoolean("need_add_for_tomorrow", true).putString("morning_time_hours", "8.5").commit()
        val time = DateUtils.TimeWrapper(BZDetailsActivity.createDefault(app).dateBzzz)
        assertEquals(8, time.hour)
        assertEquals(30, time.minute)
        // The default time must lie in the future but no more than 24 hours ahead, which means the
        // next 8:30.
        assertTrue(time.isFuture && time.calendar.timeInMillis - System.currentTimeMillis() <= 24 * 3600 * 1000L)
    }

    @Test
    fun calendarInsertOpensTheEditorWithTitleAndDialAction() {
        // A calendar-style insert with a title, a begin time two days ahead and a description.
        val activity = route(Intent(Intent.ACTION_INSERT).setClass(app, BZDetailsActivity::class.java)
                .putExtra("title", "Dentist")
                .putExtra("beginTime", Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }.timeInMillis)
                .putExtra(CalendarContract.Events.DESCRIPTION, "Ring 12-34-56"))
        assertEquals("Dentist", activity.findViewById<EditText>(R.id.edit1).text.toString())
        // "Ring 12-34-56" must yield the digits "123456" with the dashes dropped, shown through
        // bz_details_phone_x.
        assertEquals(activity.getString(R.string.bz_details_phone_x, "123456"), activity.findViewById<TextView>(R.id.text4).text)
    }

    @Test
    fun sharedTextOpensTheEditorWithIt() {
        val activity = route(Intent(Intent.ACTION_SEND).setClass(app, BZDetailsActivity::class.java)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy bread"))
        assertEquals("Buy bread", activity.findViewById<EditText>(R.id.edit1).text.toString())
    }

    @Test
    fun nfcTagOpensTheEditorWithItsFirstReminder_andABadTagABlankOne() {
        // One reminder is wrapped in an NdefTransport and serialised to JSON to act as the tag's
        // text.
        val transport = NdefTransport().apply { bzzzs = arrayOf(Bzzz().apply { description = "From the tag" }) }
        // Puts the text in a single NDEF text record, routes it, and returns the description the
        // editor shows.
        fun nfc(text: String) = route(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, BZDetailsActivity::class.java)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("en", text)))))
                .findViewById<EditText>(R.id.edit1).text.toString()
        assertEquals("From the tag", nfc(ImmLeakFixActivity.toJson(transport)!!))
        // Text that does not parse still opens the editor, just with an empty description.
        assertEquals("", nfc("not json"))
    }

    @Test
    fun sendingSharesAShortLinkThatReceivingTurnsBackIntoTheReminder_andNoServerShowsTheError() {
        // AsyncTask work runs on the calling thread, so the upload has completed by the time the
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Port 0 lets the system pick a free port. url() then reports the address that was
        // actually bound.
        val server = LocalServer.start(0)
        // Points the app's upload at the local server.
        Prefs.Settings2(app).setString("server_url", server.url())
        val bzzz = Bzzz().apply {
            description = "Bring tea & cake for 2+1"
            // Seconds and milliseconds are zeroed so the time can round-trip exactly. The '&' and
            // '+' in the description check that the text survives encoding.
            dateBzzz = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        }
        // "extra_start_send" opens the editor in send mode, and the btn1 click triggers the upload
        // and the share.
        fun send() = Robolectric.buildActivity(BZDetailsActivity::class.java, Intent(app, BZDetailsActivity::class.java)
                .putExtra("extra_bzzz", ImmLeakFixActivity.toJson(bzzz)).putExtra("extra_start_send", true)).setup().get()
                .also { idle(); it.click(R.id.btn1) }
        try {
            val activity = send()
            // The share is expected to be a chooser whose EXTRA_INTENT carries the text. The short
            // link is the server address followed by "/l/" and the characters up to the next
            // whitespace.
            val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            val shortLink = Regex(Regex.escape(server.url()) + "/l/\\S+").find(shared)!!.value
            assertTrue(activity.isFinishing)
            // Redirects are turned off so the Location header can be read instead of followed.
            val redirect = (URL(shortLink).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
            val sendLink = Uri.parse(redirect.getHeaderField("Location")).getQueryParameter("link")!!
            assertTrue(sendLink.startsWith("https://share.example/send?"))
            // Creating the activity alone must be enough to store the received reminder.
            Robolectric.buildActivity(BZReceiveActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(sendLink))).create()
            val received = rows().single()
            assertEquals("Bring tea & cake for 2+1", received.description)
            assertEquals(bzzz.dateBzzz.timeInMillis, received.dateBzzz.timeInMillis)
        } finally {
            // Stopped in finally so the port is released even when an assertion fails. The send
            // below then finds no server.
            server.stop()
        }

        val failed = send()
        val fragment = failed.supportFragmentManager.fragments.single { it is BZDetailsFragment }
        // The error is shown in a child fragment tagged "-1", and its "extra_message" argument
        // must equal error_internet.
        assertEquals(app.getString(R.string.error_internet), fragment.childFragmentManager.findFragmentByTag("-1")!!.requireArguments().getString("extra_message"))
        // When the upload fails, nothing is shared and the editor stays open.
        assertNull(shadowOf(failed).nextStartedActivity)
        assertFalse(failed.isFinishing)
    }
}

