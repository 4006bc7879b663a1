/*
 * Exercises the contact import, calendar import, backup and send-log screens against Robolectric.
 * RowsProvider answers the app's contact or calendar queries with rows each test sets, and the
 * results are read back with AlarmTestSupport.rows. The backup test writes a file to the public
 * Downloads folder, empties the provider and restores it, then feeds corrupted copies. The
 * RowsProvider companion is shared state, so each test fills columns and rows before registering
 * the provider under an authority. The before-step makes AsyncTask work run inline, which lets
 * each idle call finish a whole step.
 */
package com.cytatro.ux.imprt

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.ContactsContract
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.date.SendLogActivity
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport
import com.cytatro.service.LocalService
import com.cytatro.ux.nextBirthday
import com.cytatro.ux.settings.BackupActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportBackupTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Answers every query with the rows a test put in. */
    class RowsProvider : ContentProvider() {
        override fun onCreate() = true
        // Projection, selection, arguments and sort order are ignored, so every query returns all
        // rows in the order given. Each row must have as many values as there are columns, since
        // MatrixCursor.addRow rejects a row of the wrong length.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                MatrixCursor(columns).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        // Kept on the companion so a test can fill them before Robolectric creates the provider
        // instance, which reads them again on each query.
        companion object {
            var columns = arrayOf<String>()
            var rows = listOf<Array<Any?>>()
        }
    }

    @Before
    fun grant() {
        // Contacts, calendar and external storage permissions are granted before any activity is
        // built, so every screen starts with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The app's AsyncTasks run on the calling thread, so each step is done when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /**
     * Runs the tasks queued on the main looper, including the AsyncTask steps that the before-step
     * makes inline.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles first so the contact load has posted its rows, then lays the list out in a 1000 by
     * 2000 box. Without a layout pass the RecyclerView has no child views to click.
     */
    private fun contactRows(activity: BDayImportActivity): RecyclerView {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById<RecyclerView>(R.id.recyclerView1)!!.apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    }

    @Test
    fun contactsBirthdaysAreImportedAndThenListedAsImported() {
        RowsProvider.columns = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.RawContacts.ACCOUNT_NAME)
        // One event has a full date and one has the contacts yearless form --MM-dd, both on
        // account a.
        RowsProvider.rows = listOf(arrayOf(1L, "Ann", "1990-05-10", "a"), arrayOf(2L, "Bob", "--07-21", "a"))
        // Registering under ContactsContract.AUTHORITY sends every contacts query the app makes to
        // RowsProvider.
        Robolectric.setupContentProvider(RowsProvider::class.java, ContactsContract.AUTHORITY)

        val activity = Robolectric.buildActivity(BDayImportActivity::class.java).setup().get()
        val list = contactRows(activity)
        assertEquals(2, list.adapter!!.itemCount)
        // Both rows are selected, then btn1 imports the selection and the screen finishes.
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        activity.findViewById<Button>(R.id.btn1)!!.performClick()
        assertTrue(activity.isFinishing)

        AlarmTestSupport.drain()
        val birthdays = AlarmTestSupport.rows().sortedBy { it.description }
        // Sorting by description removes any dependence on row order. Index 0 is the entry with
        // the 1990 date, which must keep its birth year.
        assertEquals(listOf("Ann", "Bob"), birthdays.map { it.description })
        assertTrue(birthdays.all { it.alarm == Bzzz.TYPE_REPEAT_YEAR && it.status == Bzzz.STATUS_NEW })
        // Each stored reminder date must equal nextBirthday of that same row, for the yearless
        // entry as well as the dated one.
        assertEquals(birthdays.map { nextBirthday(it).timeInMillis }, birthdays.map { it.dateBzzz.timeInMillis })
        assertEquals(1990, birthdays[0].dateBirth!!.get(java.util.Calendar.YEAR))

        // A new import screen over the same contact rows must show both rows with the disabled
        // layout, now that both are stored.
        val again = contactRows(Robolectric.buildActivity(BDayImportActivity::class.java).setup().get())
        assertEquals(R.layout.list_bday_import_disabled, again.adapter!!.getItemViewType(0))
        assertEquals(R.layout.list_bday_import_disabled, again.adapter!!.getItemViewType(1))
    }

    @Test
    fun importScreenKeepsOneFragmentWhenRecreated() {
        // recreate() destroys and rebuilds the activity. After idling, exactly one fragment sits
        // in fragment_content, so a restored fragment and a newly added one do not stack.
        val controller = Robolectric.buildActivity(MainImportActivity::class.java).setup().recreate()
        idle()
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it.id == R.id.fragment_content })
    }

    /**
     * Builds the calendar screen in steps. After create and start the fragment exists, so its
     * googleApiAvailability is replaced before resume. The replacement reports the given
     * ConnectionResult code for any context.
     */
    private fun gcal(playServices: Int): GCalImportActivity {
        val controller = Robolectric.buildActivity(GCalImportActivity::class.java).create().start()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_content) as GCalImportFragment
        fragment.googleApiAvailability = object : GoogleApiAvailability() {
            override fun isGooglePlayServicesAvailable(context: Context) = playServices
        }
        controller.resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    @Test
    fun calendarEventsAreImported() {
        // The events start a day from now, one hour apart. The check below compares whole seconds
        // (start / 1000), so only the second has to match, not the millisecond.
        val start = System.currentTimeMillis() + 86400000L
        RowsProvider.columns = arrayOf("title", "dtstart")
        RowsProvider.rows = listOf(arrayOf("Dentist", start), arrayOf("Train", start + 3600000L))
        // com.android.calendar is the calendar provider's authority, so the app's event queries
        // reach RowsProvider with the columns title and dtstart.
        Robolectric.setupContentProvider(RowsProvider::class.java, "com.android.calendar")

        val activity = gcal(ConnectionResult.SUCCESS)
        activity.findViewById<Button>(R.id.btn1)!!.performClick()
        assertEquals(listOf("Dentist", "Train"), AlarmTestSupport.rows().map { it.description }.sorted())
        assertEquals(start / 1000, AlarmTestSupport.rows().first { it.description == "Dentist" }.dateBzzz.timeInMillis / 1000)
    }

    @Test
    fun withoutPlayServicesTheErrorDialogShows() {
        // SERVICE_MISSING is not SUCCESS. The test expects only that some dialog is showing
        // afterwards.
        gcal(ConnectionResult.SERVICE_MISSING)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Opens the backup screen and lets its startup work run, then clicks the given button. It
     * idles again so the save or restore is done before the caller checks.
     */
    private fun clickInBackup(button: Int): BackupActivity {
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        idle()
        activity.findViewById<Button>(button)!!.performClick()
        idle()
        return activity
    }

    @Test
    fun backupIsRestoredIntoAnEmptyProviderAndABadHashIsRefused() {
        // Mounted external storage lets the backup be written to the public Downloads directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val tomorrow = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, 1) }
        // Three reminders, r1 to r3, dated tomorrow, give the backup content to save.
        LocalService.updateBzzzs(app, null, 0, (1..3).map { Bzzz().apply { description = "r$it"; dateBzzz = tomorrow } }, false)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backup.bzr")
        // btn1 writes backup.bzr, and a non-empty file shows the save took place.
        clickInBackup(R.id.btn1)
        assertTrue(file.length() > 0)

        // Emptying the provider makes the restore the only source of rows.
        app.contentResolver.delete(BzzzContract.bzzzUri, null, null)
        // btn2 restores the file. The three descriptions come back, and after drain at least one
        // alarm is scheduled.
        clickInBackup(R.id.btn2)
        assertEquals(listOf("r1", "r2", "r3"), AlarmTestSupport.rows().map { it.description }.sorted())
        AlarmTestSupport.drain()
        assertTrue(AlarmTestSupport.alarms.scheduledAlarms.isNotEmpty())

        app.contentResolver.delete(BzzzContract.bzzzUri, null, null)
        // The hash value is replaced with 0 so it no longer matches the content. The loop then
        // also tries an empty file and a lone brace.
        file.writeText(file.readText().replace(Regex("\"hash\": \"[0-9a-f]+\""), "\"hash\": \"0\""))
        for (bad in listOf(file.readText(), "", "{")) {
            file.writeText(bad)
            val activity = clickInBackup(R.id.btn2)
            // For each bad file the restore button stays enabled, no rows are inserted, and the
            // screen stays open.
            assertTrue(activity.findViewById<Button>(R.id.btn2)!!.isEnabled)
            assertTrue(AlarmTestSupport.rows().isEmpty())
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun sendLogSharesTheDeviceInfo() {
        // Sharing happens only after the positive button of the dialog the screen opens with. Idle
        // lets that work finish before the screen and its started intent are checked.
        val activity = Robolectric.buildActivity(SendLogActivity::class.java).setup().get()
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        val chooser = shadowOf(activity).nextStartedActivity
        // The started intent is a chooser, so the send intent is taken out of its EXTRA_INTENT.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Device model: " + android.os.Build.MODEL))
    }
}
