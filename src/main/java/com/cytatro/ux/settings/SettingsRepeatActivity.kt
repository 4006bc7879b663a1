/*
 * Shows the repeat settings. The fragment loads two list preferences, a period and a count, from
 * the private "PREFS" file. Their starting summaries come from Prefs.Settings2, and
 * RepeatChangeListener updates them on each change. The count is disabled while the period is "0",
 * and every accepted change calls AlarmService.sendAlarm.
 */
package com.cytatro.ux.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import app.date.Prefs
import app.contact.SettingsBaseActivity
import androidx.preference.PreferenceFragmentCompat
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.google.firebase.analytics.FirebaseAnalytics

class SettingsRepeatActivity : SettingsBaseActivity() {

    override fun createFragment(): Fragment {
        return SettingsRepeatFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAnalytics.getInstance(this)
    }

    class SettingsRepeatFragment : PreferenceFragmentCompat() {
        /**
         * Assigned in onAttach and read in onCreateView for the starting state.
         */
        private lateinit var prefsWrapper: Prefs.Settings2
        private lateinit var repeatPeriodPreference: Preference
        private lateinit var repeatTimesPreference: Preference

        override fun onAttach(context: Context) {
            super.onAttach(context)
            val activity = activity ?: return
            prefsWrapper = Prefs.Settings2(activity)
        }

        /**
         * The store must be configured before the XML is inflated, so the preferences are bound to
         * "PREFS".
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceManager.sharedPreferencesName = "PREFS"
            preferenceManager.preferenceDataStore = null
            preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
            addPreferencesFromResource(R.xml.preferences_repeat)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)

            // !! throws if R.xml.preferences_repeat lacks the key.
            repeatPeriodPreference = this.findPreference<Preference>("repeat_period2")!!.apply {
                onPreferenceChangeListener = RepeatChangeListener(0, this@SettingsRepeatFragment)
            }

            repeatTimesPreference = this.findPreference<Preference>("repeat_times")!!.apply {
                onPreferenceChangeListener = RepeatChangeListener(1, this@SettingsRepeatFragment)
            }

            // Listeners fire only on later changes, so the starting summaries and enabled state
            // come from stored values.
            repeatPeriodPreference.summary = prefsWrapper.repeatPeriodText
            repeatTimesPreference.isEnabled = prefsWrapper.repeatPeriod != "0"
            repeatTimesPreference.summary = prefsWrapper.repeatTimesText

            return view
        }

        /**
         * Kind 0 serves the period and kind 1 the count. As a nested class, it can reach the
         * fragment's private repeatTimesPreference through the cast owner.
         */
        private class RepeatChangeListener(private val kind: Int, private val owner: Any) : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                when (kind) {
                    0 -> {
                        val periodEntries = (owner as SettingsRepeatFragment).resources.getStringArray(R.array.prefs_repeat_period_entries)
                        // The entry value is parsed as an index into the labels, so values must
                        // run "0", "1", and so on in label order. For example, "2" selects the
                        // third label, and a non-number throws NumberFormatException.
                        preference.summary = periodEntries[newValue.toString().toInt()]
                        // This compares by equals against the String "0", matching the check in
                        // onCreateView.
                        owner.repeatTimesPreference.isEnabled = newValue != "0"
                        val activity = owner.activity
                        if (activity != null) {
                            // It runs before the preference saves newValue, because saving happens
                            // only after this listener returns true.
                            AlarmService.sendAlarm(activity)
                        }
                        return true
                    }
                    1 -> {
                        val timesEntries = (owner as SettingsRepeatFragment).resources.getStringArray(R.array.prefs_repeat_times_entries)
                        // The same index rule applies as for the period labels.
                        preference.summary = timesEntries[newValue.toString().toInt()]
                        val activity = owner.activity
                        if (activity != null) {
                            AlarmService.sendAlarm(activity)
                        }
                        return true
                    }
                    else -> throw NullPointerException()
                }
            }
        }
    }
}
