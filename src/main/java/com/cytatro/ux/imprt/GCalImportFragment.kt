/*
 * Reads the device calendar's events that have not started yet and saves them all as reminders in
 * one step. Each time the fragment resumes, Google Play services are checked first. If they fail,
 * an error text is shown, and the resolution dialog is posted when the error can be fixed by the
 * user and no dialog is showing. If they succeed, the events are read, or READ_CALENDAR is
 * requested and the permission result reads them. The `events` list is filled by showEvents and
 * saved as-is by importEvents, which is reached only through the button showEvents enables.
 */
package com.cytatro.ux.imprt

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.backup.ShowPlayErrorDialog
import app.reminder.list.GsonFragment
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.LocalService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Calendar

/**
 * Imports the device calendar's coming events as reminders. Google Play services are checked
 * first; when they are missing and the user can fix that, their error dialog is shown.
 */
class GCalImportFragment : GsonFragment() {

    /**
     * Read on every resume to decide between the error path and reading events.
     */
    var googleApiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
    /**
     * Checked in onResume so a dialog already showing is not shown a second time, and dismissed in
     * onPause.
     */
    var errorDialog: Dialog? = null

    private lateinit var textView: TextView
    private lateinit var importButton: Button
    /**
     * Filled by showEvents and saved by importEvents.
     */
    private val events = ArrayList<Bzzz>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gcal_import, container, false)
        textView = view.findViewById(R.id.text1)!!
        importButton = view.findViewById(R.id.btn1)!!
        importButton.setOnClickListener { importEvents() }
        // Stays disabled until showEvents finds at least one event.
        importButton.isEnabled = false
        return view
    }

    override fun onResume() {
        super.onResume()
        val activity = activity ?: return
        val code = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (code != ConnectionResult.SUCCESS) {
            textView.setText(R.string.error_play_services)
            if (errorDialog?.isShowing != true && googleApiAvailability.isUserResolvableError(code)) {
                // Posted to the view's message queue instead of being shown during onResume
                // itself.
                view?.post(ShowPlayErrorDialog(this, code))
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            showEvents()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), REQ_CALENDAR)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQ_CALENDAR && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showEvents()
        }
    }

    override fun onPause() {
        // Dismissed on pause so the dialog does not outlive the visible screen; the next resume
        // checks again.
        errorDialog?.dismiss()
        super.onPause()
    }

    /** The events from now on, each as a one-off reminder at its start. */
    private fun showEvents() {
        val activity = activity ?: return
        // Cleared first because both onResume and the permission result can load the events, and
        // without this the list would double.
        events.clear()
        val projection = arrayOf(CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART)
        // Excludes deleted events and those whose start (epoch millis) is before now; the query
        // orders rows by start.
        val selection = CalendarContract.Events.DELETED + "=0 AND " + CalendarContract.Events.DTSTART + ">=?"
        val args = arrayOf(System.currentTimeMillis().toString())
        activity.contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, selection, args,
                CalendarContract.Events.DTSTART)?.use {
            while (it.moveToNext()) {
                // A Calendar in the default time zone, set from the event's epoch millis.
                val start = Calendar.getInstance()
                start.timeInMillis = it.getLong(1)
                // Only the description and the date are set; every other field keeps the Bzzz
                // defaults.
                events.add(Bzzz().apply {
                    description = it.getString(0) ?: ""
                    dateBzzz = start
                })
            }
        }
        // The count picks the plural form and is also the number formatted into the text.
        textView.text = resources.getQuantityString(R.plurals.gcal_import_events, events.size, events.size)
        importButton.isEnabled = events.isNotEmpty()
    }

    private fun importEvents() {
        val activity = activity ?: return
        // Every loaded event is saved; the user cannot choose among them.
        LocalService.updateBzzzs(activity, null, 0, events)
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    companion object {
        private const val REQ_CALENDAR = 1
    }
}
