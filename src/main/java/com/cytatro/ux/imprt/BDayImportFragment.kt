/*
 * Shows the birthdays stored in the device contacts as a checkable list and saves the checked ones
 * as birthday reminders. When the view is created, the buttons are wired and the contacts are
 * loaded, or READ_CONTACTS is requested and the permission result loads them instead.
 * loadBirthdays first collects the names of reminders that already have a birth date, then reads
 * each contact birthday row and marks the rows whose display name is among them. The adapter's
 * checked positions index into `items`, so both must come from the same showContacts call.
 * importChecked parses each checked row's date again and ends the activity.
 */
package com.cytatro.ux.imprt

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.backup.ContactImportAdapter
import app.backup.ContactItem
import app.calendar.OnItemClickListener
import app.date.DateUtils
import app.provider.BzzzContract
import app.reminder.list.GsonFragment
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.service.LocalService
import com.cytatro.ux.BDayDetailsActivity

/**
 * Lists the contacts' birthdays, checkable; those already kept as birthday reminders are shown
 * disabled. The checked ones become yearly birthday reminders.
 */
class BDayImportFragment : GsonFragment(), OnItemClickListener {

    /**
     * Set in onCreateView before showContacts can run, so showContacts can use it without a check.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * The exact list handed to the adapter; importChecked turns the adapter's checked positions
     * back into rows of this list.
     */
    private var items: List<ContactItem> = emptyList()
    /**
     * Stays null until contacts are shown, so the import and check-all buttons do nothing before
     * then.
     */
    private var adapter: ContactImportAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bday_import, container, false)
        recyclerView = view.findViewById(R.id.recyclerView1)!!
        recyclerView.layoutManager = LinearLayoutManager(activity)
        view.findViewById<Button>(R.id.btn1)!!.setOnClickListener { importChecked() }
        view.findViewById<Button>(R.id.btn2)!!.setOnClickListener { adapter?.checkAll() }
        // When detached, the view is returned without loading contacts or asking for permission.
        val activity = activity ?: return view
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showContacts()
        } else {
            // Requested through the fragment, so the answer arrives in onRequestPermissionsResult
            // below and not in the activity.
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQ_CONTACTS)
        }
        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is read because only one permission is asked for; a denial leaves
        // the list empty.
        if (requestCode == REQ_CONTACTS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContacts()
        }
    }

    private fun showContacts() {
        val activity = activity ?: return
        // Reassigned before the adapter is built, so the positions the adapter reports match this
        // list.
        items = loadBirthdays()
        adapter = ContactImportAdapter(activity, items).also {
            it.clickListener = this
            recyclerView.adapter = it
        }
    }

    /** The contacts' birthday events, marked when a birthday reminder of that name exists. */
    private fun loadBirthdays(): List<ContactItem> {
        val activity = activity ?: return emptyList()
        // Display names of reminders already saved with a birth date.
        val imported = HashSet<String>()
        activity.contentResolver.query(BzzzContract.bzzzUri, arrayOf("desc"),
                "date_birth is not null and date_birth!=''", null, null)?.use {
            // Rows with a null description are skipped.
            while (it.moveToNext()) it.getString(0)?.let { name -> imported.add(name) }
        }
        val result = ArrayList<ContactItem>()
        val projection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.RawContacts.ACCOUNT_NAME)
        // Limits the Data rows to events whose type is birthday.
        val selection = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=?"
        val args = arrayOf(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY.toString())
        activity.contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, args, null)?.use {
            while (it.moveToNext()) {
                // A row whose start date does not parse is skipped, so that contact does not
                // appear at all.
                val date = DateUtils.TimeWrapper.parse(it.getString(2), activity) ?: continue
                result.add(ContactItem(activity).apply {
                    contactId = it.getLong(0)
                    displayName = it.getString(1)
                    // The raw START_DATE string is kept in lookupKey; importChecked parses it
                    // again from there.
                    lookupKey = it.getString(2)
                    // the second line of the row shows the birthday
                    phoneNumber = date.toDateString(activity)
                    accountName = it.getString(3)
                    // The match is by display name alone, so two contacts with the same name share
                    // one imported state.
                    alreadyImported = imported.contains(displayName)
                })
            }
        }
        // Ordered by ContactItem's own comparison.
        result.sort()
        return result
    }

    override fun onItemClick(view: View?, position: Int) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) adapter?.toggleChecked(position)
    }

    private fun importChecked() {
        val activity = activity ?: return
        val adapter = adapter ?: return
        // mapNotNull drops any checked row whose stored date no longer parses.
        val bzzzs = adapter.checkedPositions.mapNotNull { position ->
            val item = items[position]
            DateUtils.TimeWrapper.parse(item.lookupKey, activity)?.let { date ->
                BDayDetailsActivity.createBirthdayBzzz(activity, date).apply {
                    description = item.displayName ?: ""
                    // The reminder date becomes the next alarm time counted from now, and not the
                    // contact's raw birth date.
                    dateBzzz = AlarmService.nextAlarmTime(this, DateUtils.TimeWrapper()).calendar
                }
            }
        }
        // With nothing checked, nothing is saved and no RESULT_OK is set, but the activity is
        // still finished.
        if (bzzzs.isNotEmpty()) {
            LocalService.updateBzzzs(activity, null, 0, bzzzs)
            activity.setResult(Activity.RESULT_OK)
        }
        activity.finish()
    }

    companion object {
        private const val REQ_CONTACTS = 1
    }
}
