/*
 * Shows the birthday reminder settings (how far in advance, color and time of day) and copies any
 * change onto every stored item that has a birth date. The nested fragment reads the stored values
 * through prefsWrapper, shows them as summaries, and opens a time picker for the time of day. It
 * saves the picked time as a fractional-hours string. After a change to any of the three settings,
 * the fragment restarts one CursorLoader. The loader's rows are rewritten with the current
 * settings and passed to LocalService.updateBzzzs. prefsWrapper is assigned in onAttach, and every
 * later callback depends on it.
 */
package com.cytatro.ux.settings

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.contact.SettingsBaseActivity
import app.date.DateUtils
import app.date.Prefs.Settings2
import app.dialog.TimePickerFragment
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.LocalService
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Calendar

/**
 * Supplies BdayPrefsFragment as the screen content through createFragment.
 */
class SettingsBdayActivity : SettingsBaseActivity() {

    companion object {
        private val TAG = SettingsExtendedActivity::class.java.simpleName
    }

    override fun createFragment(): Fragment {
        return BdayPrefsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAnalytics.getInstance(this)
    }

    /**
     * The fragment has three roles: it inflates the preferences, it receives the picked time, and
     * it owns the loader that reapplies the settings to items.
     */
    class BdayPrefsFragment : PreferenceFragmentCompat(), TimePickerFragment.TimeSetCallback, LoaderManager.LoaderCallbacks<Cursor> {

        companion object {
            /**
             * These are the itemType codes for BdayPreferenceChangeListener. The color listener is
             * created with the literal 1.
             */
            private const val BDAY_IN_ADVANCE_INTERVAL = 0
            /**
             * This is the only loader id; each loader callback throws for any other id.
             */
            private const val BDAY_LOADER_ID = 1
        }

        /**
         * Reading this before onAttach has assigned it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var prefsWrapper: Settings2

        private lateinit var inAdvancePreference: Preference
        private lateinit var bdayColorPreference: Preference
        private lateinit var bdayTimePreference: Preference

        override fun onAttach(context: Context) {
            super.onAttach(context)
            this.activity?.let {
                prefsWrapper = Settings2(it)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {

            val view = super.onCreateView(inflater, container, savedInstanceState)

            // These keys must exist in R.xml.preferences_bday, which onCreatePreferences inflates;
            // a missing key makes the !! throw NullPointerException.
            inAdvancePreference = findPreference("remind_before_interval")!!
            inAdvancePreference.onPreferenceChangeListener = BdayPreferenceChangeListener(BDAY_IN_ADVANCE_INTERVAL, this)
            bdayColorPreference = findPreference("bday_color")!!
            bdayColorPreference.onPreferenceChangeListener = BdayPreferenceChangeListener(1, this)
            bdayTimePreference = findPreference("bday_time")!!
            bdayTimePreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // bdayTime holds fractional hours, so 7.5 splits into hours 7 and minutes
                // round(0.5 * 60) = 30 to preset the picker.
                val hours = prefsWrapper.bdayTime.toInt()
                val minutes = Math.round((prefsWrapper.bdayTime - prefsWrapper.bdayTime.toInt()) * 60L)
                val timePickerDialogFragment = TimePickerFragment()
                val args = Bundle()
                args.putInt("extra_default_hours", hours)
                args.putInt("extra_default_minutes", minutes)
                timePickerDialogFragment.arguments = args
                // The picked time returns through onTimeSet2.
                timePickerDialogFragment.show(childFragmentManager, "-1")
                true
            }
            return view
        }

        override fun onResume() {
            super.onResume()
            // Refreshing here makes the summaries match the stored values each time the screen
            // returns.
            updateSummaries()
        }

        private fun updateSummaries() {
            // The interval is stored in minutes, the entries are per day
            val day = prefsWrapper.remindBeforeInterval.toInt() / 1440
            inAdvancePreference.summary = resources
                    .getStringArray(R.array.prefs_in_advance_interval_entries)[day]
            val colorEntries = resources.getStringArray(R.array.prefs_bday_color_entries)
            // The stored color is a numeric string used directly as an index into the color
            // entries.
            bdayColorPreference.summary = colorEntries[Integer.valueOf(prefsWrapper.bdayColor)]

            val bdayTime = prefsWrapper.bdayTime
            val hours = bdayTime.toInt()
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hours)
            // This uses the same split as the click listener, so 7.5 is shown as 7:30.
            calendar.set(Calendar.MINUTE, Math.round((bdayTime - hours) * 60))
            val dateTime = DateUtils.TimeWrapper(calendar, true)
            // The summary becomes null when the fragment has no activity.
            bdayTimePreference.summary = activity?.let { dateTime.formatCustomTime(it) }
        }

        override fun onTimeSet2(reqCode: Int, view: TimePicker, hours: Int, minutes: Int) {
            val timePreferences = prefsWrapper.prefs
            val editor = timePreferences.edit()
            // The time is saved as fractional hours: 7:30 becomes 7 + 30 / 60 = 7.5, stored as
            // "7.5".
            editor.putString("bday_time", (hours + minutes / 60f).toString())
            editor.apply()
            updateSummaries()
            // Restarting the loader reapplies the new time to all items with a birth date.
            loaderManager.restartLoader(BDAY_LOADER_ID, Bundle.EMPTY, this)
        }

        override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
            var loader: Loader<Cursor>? = null
            activity?.also { activity ->
                when (id) {
                    BDAY_LOADER_ID -> {
                        val uri = BzzzContract.bzzzUri
                        // Rows whose birth date is null or empty are excluded.
                        val sel = "date_birth is not null and date_birth!=''"
                        loader = CursorLoader(activity, uri, null, sel, null, null)
                    }
                    else -> throw UnsupportedOperationException("No such loader with id=$id")
                }
            } ?: throw UnsupportedOperationException("Activity is null")
            // Any path that would leave loader null has already thrown, so the !! does not fail.
            return loader!!
        }

        // Applies the birthday settings to every reminder that has a birth date
        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
            when (loader.id) {
                BDAY_LOADER_ID -> {
                    val bzzzItems = ArrayList<Bzzz>()
                    while (data.moveToNext()) {
                        val bzzz = Bzzz(data)
                        // Each item is flagged unsynced and given the current interval, color and
                        // time of day.
                        bzzz.synced = false
                        bzzz.inAdvanceInterval = prefsWrapper.remindBeforeInterval
                        bzzz.colorId = prefsWrapper.bdayColor
                        val date = prefsWrapper.bdayTime

                        val dateBirth = bzzz.dateBirth
                        // dateBirth may be null and is only adjusted when present; dateBzzz always
                        // gets the time. A value of 7.5 sets 07:30 on both.
                        dateBirth?.set(Calendar.HOUR_OF_DAY, date.toInt())
                        dateBirth?.set(Calendar.MINUTE, Math.round((date - date.toInt()) * 60f))

                        val dateBzzz = bzzz.dateBzzz
                        dateBzzz.set(Calendar.HOUR_OF_DAY, date.toInt())
                        dateBzzz.set(Calendar.MINUTE, Math.round((date - date.toInt()) * 60f))

                        bzzzItems.add(bzzz)
                    }
                    // No update call is made when the query returns no rows.
                    if (bzzzItems.size > 0) {
                        activity?.let { LocalService.updateBzzzs(it, null, 0, bzzzItems) }
                    }
                }
                else -> throw UnsupportedOperationException("No such loader with id=" + loader.id)
            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {
            when (loader.id) {
                // There is nothing to release because the cursor is not kept after onLoadFinished.
                BDAY_LOADER_ID -> {
                }
                else -> throw UnsupportedOperationException("No such loader with id=" + loader.id)
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The preferences on this screen are read from and written to the private file named
            // "PREFS".
            preferenceManager.sharedPreferencesName = "PREFS"
            preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
            addPreferencesFromResource(R.xml.preferences_bday)
        }

        /**
         * fragment is typed Any? but cast to BdayPrefsFragment, so passing anything else fails
         * with ClassCastException.
         */
        class BdayPreferenceChangeListener(
                val itemType: Int,
                val fragment: Any?) : Preference.OnPreferenceChangeListener {

            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                when (itemType) {
                    BDAY_IN_ADVANCE_INTERVAL -> {
                        // newValue is a number of minutes as a string, for example "1440", which
                        // gives day 1.
                        val minutes = newValue.toString().toInt()
                        val day = minutes / 60 / 24
                        val entries = (fragment as BdayPrefsFragment).resources
                                .getStringArray(R.array.prefs_in_advance_interval_entries)
                        // The summary is set from newValue here because the preference has not yet
                        // saved it.
                        preference.summary = entries[day]
                        // Inside with, this is the fragment, so the fragment receives the
                        // restarted loader's callbacks.
                        with (fragment) { loaderManager.restartLoader(BDAY_LOADER_ID, Bundle.EMPTY, this) }
                    }
                    1 -> {
                        val entries = (fragment as BdayPrefsFragment).resources
                                .getStringArray(R.array.prefs_bday_color_entries)
                        val color = newValue.toString().toInt()
                        preference.summary = entries[color]
                        with (fragment) { loaderManager.restartLoader(BDAY_LOADER_ID, Bundle.EMPTY, this) }
                    }
                    else -> throw NullPointerException()
                }
                // Returning true lets the preference persist newValue.
                return true
            }
        }
    }
}
