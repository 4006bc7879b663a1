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
import c.t.g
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

    class SettingsRepeatFragment : g() {
        private lateinit var prefsWrapper: Prefs.Settings2
        private lateinit var repeatPeriodPreference: Preference
        private lateinit var repeatTimesPreference: Preference

        override fun onAttach(context: Context) {
            super.onAttach(context)
            val activity = activity ?: return
            prefsWrapper = Prefs.Settings2(activity)
        }

        override fun a(savedInstanceState: Bundle?, rootKey: String?) {
            b.f = "PREFS"
            b.c_4 = null
            b.a(0)
            f(R.xml.preferences_repeat)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)

            repeatPeriodPreference = this.a<Preference>("repeat_period2").apply {
                f = SettingsRepeatActivity.SettingsRepeatFragment.RepeatChangeListener(0, this@SettingsRepeatFragment)
            }

            repeatTimesPreference = this.a<Preference>("repeat_times").apply {
                f = SettingsRepeatActivity.SettingsRepeatFragment.RepeatChangeListener(1,  this@SettingsRepeatFragment)
            }

            // The listeners run only on later changes, so the current stored values are shown here
            // once.
            repeatPeriodPreference.a(prefsWrapper.repeatPeriodText)
            // The repeat-times state follows whether the period is "0", both here and in the kind
            // 0 listener.
            repeatTimesPreference.c(prefsWrapper.repeatPeriod != "0")
            repeatTimesPreference.a(prefsWrapper.repeatTimesText)

            return view
        }

        override fun onResume() {
            super.onResume()
        }

        /**
         * Kind 0 serves the repeat period and kind 1 the repeat times. Both map the new value to
         * an entry label, then call AlarmService.sendAlarm.
         */
        private class RepeatChangeListener(private val kind: Int, private val owner: Any) : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                when (kind) {
                    0 -> {
                        val rperiod = (owner as SettingsRepeatFragment).resources.getStringArray(R.array.prefs_repeat_period_entries)
                        // newValue must be a numeric string indexing prefs_repeat_period_entries,
                        // so "2" picks the third entry. A non-number or out-of-range value throws.
                        preference.a(rperiod[("" + newValue.toString()).toInt()])
                        owner.repeatTimesPreference.c(newValue != "0")
                        // When the fragment is detached, the value is still accepted and only the
                        // alarm call is skipped.
                        val activity = owner.activity
                        if (activity != null) {
                            AlarmService.sendAlarm(activity)
                        }
                        return true
                    }
                    1 -> {
                        val rtimes = (owner as SettingsRepeatFragment).resources.getStringArray(R.array.prefs_repeat_times_entries)
                        preference.a(rtimes[("" + newValue.toString()).toInt()])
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
