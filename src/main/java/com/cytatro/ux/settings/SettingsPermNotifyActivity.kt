/*
 * Shows the settings screen for a permanent notification. The activity supplies a preference
 * fragment whose theme, show and hide-icon switches, and time filter are stored in the private
 * "PREFS" file; every accepted change ends in PermanentNotificationService.enqueueUpdate(activity,
 * 0). onAttach must build the Prefs.Settings2 wrapper before onCreateView reads it for the
 * starting summaries. The time filter holds either an index into R.array.content_options or,
 * through that array's last entry, a value from DurationPickerFragment. Both pickers are shown as
 * child dialogs and answer through onOptionSelected and onDurationSet.
 */
package com.cytatro.ux.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import app.date.DateUtils
import app.date.Prefs
import app.dialog.DurationPickerFragment
import app.dialog.FilterDialogFragment
import app.contact.SettingsBaseActivity
import androidx.preference.PreferenceFragmentCompat
import com.cytatro.pro.R
import com.cytatro.ux.widget.PermanentNotificationService
import com.google.firebase.analytics.FirebaseAnalytics

class SettingsPermNotifyActivity : SettingsBaseActivity() {

    /**
     * Each call builds a fresh fragment instance.
     */
    override fun createFragment(): Fragment {
        return SettingsPermNotifyFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAnalytics.getInstance(this)
    }

    /**
     * Both dialogs are shown on childFragmentManager, so this fragment is their parent and
     * implements both callback interfaces.
     */
    class SettingsPermNotifyFragment : PreferenceFragmentCompat(), DurationPickerFragment.DurationSetCallback, FilterDialogFragment.OptionListener {
        /**
         * Assigned in onAttach, which runs before onCreateView and the dialog callbacks that read
         * it.
         */
        private lateinit var prefsWrapper: Prefs.Settings2
        private lateinit var themePreference: Preference
        private lateinit var showNotificationPreference: Preference
        private lateinit var hideIconPreference: Preference
        private lateinit var filterPreference: Preference

        /**
         * Loaded in onCreateView. Positions 0 to size-2 are stored as they are; the last label
         * opens the duration picker instead.
         */
        private lateinit var options: Array<String>

        /**
         * Kind 0 serves the theme preference and kind 1 the two switches. The owner must be a
         * SettingsPermNotifyFragment, or the cast throws ClassCastException.
         */
        private class PermNotifyChangeListener(private val kind: Int, private val owner: Any) : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                when (kind) {
                    0 -> {
                        // newValue is a Prefs.AppTheme constant name; valueOf throws
                        // IllegalArgumentException if it matches none.
                        preference.setSummary(Prefs.AppTheme.valueOf(newValue as String).title)
                        // Returning true while detached still lets the preference save the value;
                        // only the notification refresh is skipped.
                        val activity = (owner as SettingsPermNotifyFragment).activity ?: return true
                        // The preference persists newValue only after this method returns true, so
                        // the update is queued before the save.
                        PermanentNotificationService.enqueueUpdate(activity, 0)
                        return true
                    }
                    1 -> {
                        val activity = (owner as SettingsPermNotifyFragment).activity ?: return true
                        PermanentNotificationService.enqueueUpdate(activity, 0)
                        return true
                    }
                    else -> throw NullPointerException()
                }
            }
        }

        override fun onOptionSelected(dialog: DialogInterface, which: Int) {
            // With four labels, which 0 to 2 are saved as indices, and which 3 opens the picker.
            if (which < options.size - 1) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                prefsWrapper.prefs.edit().putInt("permanent_notification_time_filter", which).apply()
                filterPreference.summary = options[which]
                activity?.let {
                    PermanentNotificationService.enqueueUpdate(it, 0)
                }
            } else {
                // show duration picker
                val totalDuration = 10080L // week
                // 10080 / 1440 gives 7 days.
                val days: Int = (totalDuration / (60 * 24)).toInt()
                // (10080 - 7 * 1440) / 60 gives 0 hours, and the next line leaves 0 minutes, so
                // the picker opens at 7 days, 0 hours and 0 minutes.
                val hours: Int = ((totalDuration - days * 60 * 24) / 60).toInt()
                val minutes: Long = totalDuration - days * 60 * 24 - hours * 60
                DurationPickerFragment().also { dialogFragment ->
                    dialogFragment.arguments = Bundle().also {
                        it.putString("extra_title", resources.getString(R.string.other))
                        it.putInt("extra_default_days", days)
                        it.putInt("extra_default_hours", hours)
                        it.putInt("extra_default_minutes", minutes.toInt())
                    }
                    dialogFragment.show(childFragmentManager, "-1")
                }
            }
        }

        /**
         * Stored values below options.size - 1 stand for list indices, so a smaller duration is
         * refused with a toast. With four labels, durations 0 to 2 are refused and 3 or more are
         * saved.
         */
        override fun onDurationSet(id: Int, duration: Int) {
            val activity = this.activity ?: return
            if (duration < options.size - 1) {
                Toast.makeText(activity.applicationContext, R.string.error, Toast.LENGTH_SHORT).show()
            } else {
                prefsWrapper.prefs.edit().putInt("permanent_notification_time_filter", duration).apply()
                // The summary shows the formatted duration rather than a label, as onCreateView
                // does for the same kind of value.
                filterPreference.summary = DateUtils.formatDuration(activity, duration)
                PermanentNotificationService.enqueueUpdate(activity, 0)
            }
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            val activity = activity ?: return
            prefsWrapper = Prefs.Settings2(activity)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The preferences were already inflated by onCreatePreferences during onCreate, so
            // findPreference can find them here.
            val view = super.onCreateView(inflater, container, savedInstanceState)

            // The two switches share one listener because both only trigger a refresh.
            val listener = PermNotifyChangeListener(1, this)
            // !! throws if R.xml.preferences_perm_notify lacks this key; the same holds for the
            // other lookups.
            themePreference = this.findPreference<Preference>("permanent_notification_theme")!!.apply {
                onPreferenceChangeListener = PermNotifyChangeListener(0, this@SettingsPermNotifyFragment)
            }
            showNotificationPreference = this.findPreference<Preference>("need_show_permanent_notification")!!.apply {
                onPreferenceChangeListener = listener
            }
            hideIconPreference = this.findPreference<Preference>("need_hide_permanent_notification_icon")!!.apply {
                onPreferenceChangeListener = listener
            }
            options = resources.getStringArray(R.array.content_options)
            filterPreference = this.findPreference<Preference>("permanent_notification_time_filter")!!.apply {
                // Opens the label list; the user's choice comes back through onOptionSelected.
                onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        val dialogFragment = FilterDialogFragment()
                        dialogFragment.arguments = Bundle().also {
                            it.putStringArray("extra_options", options)
                        }
                        dialogFragment.show(childFragmentManager, "0")
                        return true
                    }
                }
            }
            // The same threshold as the callbacks decides whether the stored value is an index or
            // a duration.
            val selected = prefsWrapper.permanentNotificationTimeFilter
            if (selected < options.size - 1) {
                filterPreference.summary = options[prefsWrapper.permanentNotificationTimeFilter]
            } else {
                // If the fragment is detached, run is skipped and the summary becomes null.
                filterPreference.summary = activity?.run { DateUtils.formatDuration(this, prefsWrapper.permanentNotificationTimeFilter) }
            }

            // The listener sets the theme summary only on later changes, so it is set here from
            // the stored theme.
            themePreference.setSummary(prefsWrapper.permanentNotificationTheme.title)
            return view
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // This must be set before addPreferencesFromResource so the inflated preferences read
            // and write "PREFS". A null data store makes them use that file.
            preferenceManager.sharedPreferencesName = "PREFS"
            preferenceManager.preferenceDataStore = null
            preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
            addPreferencesFromResource(R.xml.preferences_perm_notify)
        }
    }
}
