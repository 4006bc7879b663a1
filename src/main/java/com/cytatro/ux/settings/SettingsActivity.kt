/*
 * Supplies the base settings activity with a preference fragment built from the preferences XML,
 * stored in the private "PREFS" file. Two entries open dialogs, one for the audio stream and one
 * for the duration, and their summaries are filled from Prefs.Settings2 when the screen is built.
 * Seven entries each start their own settings activity. prefsWrapper is set in onAttach, which
 * comes before onCreatePreferences, and onCreatePreferences reads it.
 */
package com.cytatro.ux.settings

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.contact.SettingsBaseActivity
import app.date.Prefs
import app.dialog.AudioStreamDialogFragment
import app.dialog.DurationDialogFragment
import com.cytatro.pro.R

/**
 * The main settings screen: the audio stream and the aggressive-reminder duration, and the way
 * into every other settings screen.
 */
class SettingsActivity : SettingsBaseActivity() {

    override fun createFragment(): Fragment = SettingsFragment()

    class SettingsFragment : PreferenceFragmentCompat() {
        // Set in onAttach, so it is ready before onCreatePreferences reads it.
        lateinit var prefsWrapper: Prefs.Settings2

        private lateinit var streamPreference: Preference
        private lateinit var durationPreference: Preference

        override fun onAttach(context: Context) {
            super.onAttach(context)
            prefsWrapper = Prefs.Settings2(context)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before the XML is added, so the preferences read and write the "PREFS" file in
            // private mode.
            preferenceManager.sharedPreferencesName = "PREFS"
            preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
            addPreferencesFromResource(R.xml.preferences)

            // The key must exist in R.xml.preferences; otherwise `!!` throws here.
            streamPreference = findPreference("com.cytatro.volume_stream")!!
            streamPreference.setOnPreferenceClickListener {
                // Shown in the child fragment manager, so the dialog belongs to this fragment.
                AudioStreamDialogFragment().show(childFragmentManager, "0")
                true
            }
            durationPreference = findPreference("duration")!!
            durationPreference.setOnPreferenceClickListener {
                DurationDialogFragment().show(childFragmentManager, "0")
                true
            }
            open("key_sound", SettingsSoundActivity::class.java)
            open("key_repeat", SettingsRepeatActivity::class.java)
            open("key_snooze", SettingsSnoozeActivity::class.java)
            open("key_bday", SettingsBdayActivity::class.java)
            open("key_perm_notify", SettingsPermNotifyActivity::class.java)
            open("key_extended", SettingsExtendedActivity::class.java)
            open("key_alarm_not_working", AlarmNotWorkingActivity::class.java)

            // STREAM_ALARM shows the alarms text; any other stored stream shows the notifications
            // text.
            updateStreamSummary(getString(if (prefsWrapper.volumeStream == AudioManager.STREAM_ALARM)
                R.string.prefs_audio_stream_alarms else R.string.prefs_audio_stream_notifications))
            updateDurationSummary(prefsWrapper.getDuration())
        }

        // Binds a preference key to an activity; every key passed must exist, or `!!` throws.
        private fun open(key: String, screen: Class<*>) {
            findPreference<Preference>(key)!!.setOnPreferenceClickListener {
                startActivity(Intent(activity, screen))
                true
            }
        }

        // Public; in this file only onCreatePreferences calls it.
        fun updateStreamSummary(summary: String) {
            streamPreference.summary = summary
        }

        fun updateDurationSummary(duration: Int) {
            // The duration number is formatted into the summary string resource.
            durationPreference.summary = getString(R.string.prefs_duration_summary, duration)
        }
    }
}
