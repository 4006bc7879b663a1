/*
 * Shows the extended settings screen: the activity supplies a preference fragment that inflates
 * its items from an XML resource into a private shared-preferences file named PREFS. The fragment
 * wires each item to a change or click listener and removes items that do not apply to the current
 * account or ads state. Change listeners refresh an item's summary from paired value and entry
 * string arrays. For language, orientation and theme, they show a restart toast and then finish
 * every activity in the task. Click listeners open a sign-out confirm dialog or the contact or
 * go-pro screens, and tie the ads switch to pro status, while onResume recomputes summaries from
 * stored values.
 */
package com.cytatro.ux.settings

import android.accounts.AuthenticatorException
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.contact.SettingsBaseActivity
import app.date.AccountUtils
import app.date.Prefs.AppTheme
import app.date.Prefs.Settings2
import app.dialog.ConfirmDialogFragment
import app.dialog.DialogHelper
import com.cytatro.pro.R
import com.cytatro.ui.banner.BannerView
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Allow user to change extended settings.
 */
class SettingsExtendedActivity : SettingsBaseActivity() {

    /**
     * Returns a new SettingsFragment on each call, so no fragment state is shared between calls.
     */
    override fun createFragment(): Fragment {
        return SettingsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAnalytics.getInstance(this)
    }

    /**
     * The fragment is the callback for its own confirm dialogs, so a dialog's result reaches
     * onPositive with the id the dialog was shown with.
     */
    class SettingsFragment : PreferenceFragmentCompat(), ConfirmDialogFragment.ConfirmDialogCallback {

        /**
         * Both helpers are set in onAttach from the host activity. onCreateView, onResume and both
         * listener classes read them, so they must be set before the view is built.
         */
        lateinit var prefsWrapper: Settings2
        lateinit var accountUtils: AccountUtils

        /**
         * Item fields are filled in onCreateView by key lookup with !!, so a key missing from the
         * XML throws NullPointerException when the view is built.
         */
        lateinit var screen: PreferenceScreen
        lateinit var langPreference: Preference
        lateinit var appThemePreference: Preference
        lateinit var fontSizePreference: Preference
        lateinit var firstDayOfWeekPreference: Preference
        lateinit var calendarWeekNumberPreference: Preference
        lateinit var orientationPreference: Preference
        lateinit var minMinutesRangePreference: Preference
        lateinit var signOutPreference: Preference
        lateinit var backupPreference: Preference
        lateinit var supportPreference: Preference
        lateinit var adsPreference: SwitchPreferenceCompat
        lateinit var is24hPreference: SwitchPreferenceCompat

        /**
         * Only id 1 is handled, which is the id passed by the sign-out click. After the accounts
         * are removed, the item is disabled rather than removed, so it stays visible with its old
         * summary until the screen is rebuilt.
         */
        override fun onPositive(which: Int) {
            when (which) {
                // sign out confirmed
                1 -> {
                    accountUtils.removeAccounts()
                    signOutPreference.isEnabled = false
                }
            }
        }

        /**
         * Cancel and neutral need no action, because nothing changes until the positive button is
         * pressed.
         */
        override fun onNegative(which: Int) {
        }

        override fun onNeutral(which: Int) {
        }

        /**
         * Request code 3 pairs with startActivityForResult in the support click, and any other
         * code goes to the base class. The success dialog appears only on RESULT_OK, so a
         * cancelled contact screen shows nothing.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // result of the contact us screen
            if (requestCode == 3) {
                if (resultCode == Activity.RESULT_OK) {
                    DialogHelper.showOkDialogByRes(this, -1, R.string.prefs_contact_us_success)
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }

        /**
         * onAttach runs before onCreate and onCreateView, so both helpers exist by the time items
         * are looked up and wired.
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)
            activity?.let {
                prefsWrapper = Settings2(it)
                accountUtils = AccountUtils(it)
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Items are already inflated by onCreatePreferences, which the base class runs during
            // onCreate, so the findPreference lookups below can find them.
            val v = super.onCreateView(inflater, container, savedInstanceState)

            screen = findPreference<PreferenceScreen>("key_screen")!!

            // init listeners
            langPreference = findPreference("lang6")!!
            // Each change listener gets a KIND code that selects its branch in
            // PreferenceChangeListener.onPreferenceChange.
            langPreference.onPreferenceChangeListener =
                PreferenceChangeListener(KIND_LANGUAGE, this)
            appThemePreference = findPreference("app_theme")!!
            appThemePreference.onPreferenceChangeListener =
                PreferenceChangeListener(KIND_APP_THEME, this)
            fontSizePreference = findPreference("font_size")!!
            fontSizePreference.onPreferenceChangeListener =
                PreferenceChangeListener(KIND_FONT_SIZE, this)
            firstDayOfWeekPreference = findPreference("first_day_of_week")!!
            firstDayOfWeekPreference.onPreferenceChangeListener =
                PreferenceChangeListener(KIND_FIRST_DAY_OF_WEEK, this)
            calendarWeekNumberPreference = findPreference("calendar_week_number")!!
            calendarWeekNumberPreference.onPreferenceChangeListener =
                PreferenceChangeListener( KIND_CALENDAR_WEEK_NUMBER, this)
            minMinutesRangePreference = findPreference("min_minutes_range")!!
            minMinutesRangePreference.onPreferenceChangeListener =
                PreferenceChangeListener(KIND_MIN_MINUTES_RANGE, this)
            orientationPreference = findPreference("orientation")!!
            orientationPreference.onPreferenceChangeListener =
                PreferenceChangeListener(KIND_ORIENTATION, this)

            // cloud sync
            signOutPreference = findPreference("key_sign_out")!!
            signOutPreference.onPreferenceClickListener =
                PreferenceClickListener(KIND_SIGN_OUT, this)
            // Sign-out appears only when an account exists, with the account email as its summary.
            // An AuthenticatorException while reading the user leaves the summary empty instead of
            // failing the screen.
            if (!accountUtils.hasAccount()) {
                screen.removePreference(signOutPreference)
            } else {
                val login = try {
                    accountUtils.getUser()?.email
                } catch (e: AuthenticatorException) {
                    null
                }
                signOutPreference.summary = login
            }

            // ads prefs
            adsPreference = findPreference<SwitchPreferenceCompat>("key_ads")!!
            // The switch is checked while the user is not pro. It is removed entirely when
            // BannerView.shouldShowAds returns false for these settings.
            adsPreference.isChecked = !prefsWrapper.isProVersion
            adsPreference.onPreferenceClickListener =
                PreferenceClickListener(KIND_ADS, this)
            if (!BannerView.shouldShowAds(prefsWrapper)) {
                screen.removePreference(adsPreference)
            }

            // support prefs
            supportPreference = findPreference("support")!!
            // Non-pro users see the go-pro icon, and the support click handler branches on the
            // same flag.
            if (!prefsWrapper.isProVersion) {
                supportPreference.setIcon(R.drawable.ic_go_pro)
            }
            supportPreference.onPreferenceClickListener =
                PreferenceClickListener(KIND_SUPPORT, this)

            // backup prefs
            backupPreference = findPreference("key_backup")!!
            // Backup appears only without an account, the reverse of the sign-out check, so only
            // one of the two stays on screen while hasAccount gives the same answer both times.
            if (accountUtils.hasAccount()) {
                screen.removePreference(backupPreference)
            }

            // 24h
            is24hPreference = findPreference<SwitchPreferenceCompat>("is24h")!!
            // When no value is stored under is24h yet, the switch is seeded from
            // prefsWrapper.is24Hour instead of its XML default. Once the key exists, the stored
            // value wins.
            if (!prefsWrapper.prefs.contains("is24h")) {
                is24hPreference.setDefaultValue(prefsWrapper.is24Hour)
                is24hPreference.isChecked = prefsWrapper.is24Hour
            }

            return v
        }

        /**
         * The file name, private mode and cleared data store are set before
         * addPreferencesFromResource, so inflated items read and write the PREFS
         * shared-preferences file.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            with (preferenceManager) {
                sharedPreferencesName = "PREFS"
                preferenceDataStore = null
                sharedPreferencesMode = Context.MODE_PRIVATE
            }
            addPreferencesFromResource(R.xml.preferences_extended)
        }

        /**
         * Summaries are recomputed from stored values on every return to the screen, not only when
         * a listener fires, so they match values that changed while it was paused. The ads switch
         * is resynced from pro status the same way.
         */
        override fun onResume() {
            super.onResume()

            // Update the state of the first day of week summary.
            val dayOfWeekValues = resources.getStringArray(R.array.prefs_first_day_of_week_values)
            // The stored number is turned into a string to match the values array. If it is not
            // found, the summary keeps its previous text.
            val dayOfWeekIndex = indexOfValue(
                dayOfWeekValues, "${prefsWrapper.firstDayOfWeek}")
            if (dayOfWeekIndex > -1) {
                val dayOfWeekEntries =
                    resources.getStringArray(R.array.prefs_first_day_of_week_entries)
                firstDayOfWeekPreference.summary = dayOfWeekEntries[dayOfWeekIndex]
            }

            // Update the state of the min minutes range summary.
            val minutesRangeIndex = prefsWrapper.minMinutesRange / 5
            val minutesRangeEntries =
                resources.getStringArray(R.array.prefs_min_minutes_range_entries)
            minMinutesRangePreference.summary = minutesRangeEntries[minutesRangeIndex]

            // Update the state of the app theme summary.
            val appTheme = prefsWrapper.appTheme
            // The theme's title goes to setSummary as is, the same call the theme change listener
            // makes.
            appThemePreference.setSummary(appTheme.title)

            // Update the state of the font size summary.
            val fontSizeValues = resources.getStringArray(R.array.prefs_font_size_values)
            // Font size is matched by its enum constant's name against the values array.
            val fontSizeIndex = indexOfValue(fontSizeValues, prefsWrapper.getFontSize().name)
            if (fontSizeIndex > -1) {
                val fontSizeEntries =
                    resources.getStringArray(R.array.prefs_font_size_entries)
                fontSizePreference.summary = fontSizeEntries[fontSizeIndex]
            }

            // Update the state of the orientation settings.
            val act = activity
            // Orientation is stored as a string index that defaults to "0" when absent and indexes
            // the entries array directly. The summary becomes null when the fragment has no
            // activity.
            val orientation =
                act?.let {
                    val orientationSetup =
                        (prefsWrapper.prefs.getString("orientation", "0") ?: "0").toInt()
                    act.resources.getStringArray(R.array.prefs_orientation_entries)[orientationSetup]
                }
            orientationPreference.summary = orientation

            // Update the state of the block ads prefs.
            adsPreference.isChecked = !prefsWrapper.isProVersion

            // Update the state of the language prefs.
            val languageValues = resources.getStringArray(R.array.prefs_language_values)
            val languageIndex = indexOfValue(languageValues, prefsWrapper.language)
            if (languageIndex > -1) {
                val languageEntries = resources.getStringArray(R.array.prefs_language_entries)
                langPreference.summary = languageEntries[languageIndex]
            }
        }

        /**
         * Returns -1 when the value is absent or the array is empty. Every caller checks for -1
         * before reading the paired entries array at the same position, which relies on both
         * arrays listing items in the same order.
         */
        fun indexOfValue(
                values: Array<String>,
                value: String
        ): Int {
            return values.indexOf(value)
        }

        class PreferenceChangeListener internal constructor(
            private val kind: Int,
            private val fragment: SettingsFragment
        ) : Preference.OnPreferenceChangeListener {
            /**
             * Every known kind returns true, so the preference stores newValue after its summary
             * is updated. An unknown kind throws NullPointerException.
             */
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                when (kind) {
                    KIND_MIN_MINUTES_RANGE -> {
                        // This uses the same mapping as onResume: a new value of "30" shows entry
                        // 6. The string goes through toInt, so a non-numeric value throws
                        // NumberFormatException.
                        val minutesRange = newValue.toString().toInt() / 5
                        val minutesRangeEntries = fragment.resources.getStringArray(
                                R.array.prefs_min_minutes_range_entries)
                        preference.summary = minutesRangeEntries[minutesRange]
                        return true
                    }
                    KIND_FIRST_DAY_OF_WEEK -> {
                        // Resets the main tab to 0 and records that a first day was chosen before
                        // the summary is updated.
                        fragment.prefsWrapper.setMainTab(0)
                        fragment.prefsWrapper.setFirstDayOfWeekSet(true)
                        val value = newValue as String
                        val dayOfWeekValues = fragment.resources.getStringArray(
                            R.array.prefs_first_day_of_week_values)
                        val index = fragment.indexOfValue(dayOfWeekValues, value)
                        if (index > -1) {
                            val dayOfWeekEntries = fragment.resources.getStringArray(
                                R.array.prefs_first_day_of_week_entries)
                            preference.summary = dayOfWeekEntries[index]
                        }
                    }
                    KIND_LANGUAGE -> {
                        val value = newValue as String
                        val langValues = fragment.resources.getStringArray(
                            R.array.prefs_language_values)
                        val index = fragment.indexOfValue(langValues, value)
                        if (index > -1) {
                            val languageEntries = fragment.resources.getStringArray(
                                R.array.prefs_language_entries)
                            preference.summary = languageEntries[index]
                        }
                        // finishAffinity closes every activity in this task after the toast. The
                        // new value is still saved, because the method returns true afterwards.
                        Toast.makeText(
                            fragment.activity?.applicationContext,
                            R.string.restart_app_for_changes, Toast.LENGTH_LONG).show()
                        fragment.activity?.finishAffinity()
                    }
                    KIND_CALENDAR_WEEK_NUMBER -> {
                        fragment.prefsWrapper.setMainTab(0)
                    }
                    KIND_ORIENTATION -> {
                        Toast.makeText(
                            fragment.activity?.applicationContext,
                            R.string.restart_app_for_changes, Toast.LENGTH_LONG).show()
                        val values = fragment.resources.getStringArray(R.array.prefs_orientation_entries)
                        // The new value is itself the index into the entries array, as in
                        // onResume.
                        val index = newValue.toString().toInt()
                        preference.summary = values[index]
                        fragment.activity?.finishAffinity()
                    }
                    KIND_FONT_SIZE -> {
                        val value = newValue as String
                        val fontSizeValues =
                            fragment.resources.getStringArray(R.array.prefs_font_size_values)
                        val index = fragment.indexOfValue(fontSizeValues, value)
                        if (index > -1) {
                            val fontSizeEntries = fragment.resources.getStringArray(
                                R.array.prefs_font_size_entries)
                            preference.summary = fontSizeEntries[index]
                        }
                    }
                    KIND_APP_THEME -> {
                        // AppTheme.valueOf throws IllegalArgumentException when the value matches
                        // no constant. The toast here reads activity with !!, so it throws if the
                        // fragment is detached.
                        preference.setSummary(AppTheme.valueOf(newValue as String).title)
                        Toast.makeText(
                            fragment.activity!!.applicationContext,
                            R.string.restart_app_for_changes, Toast.LENGTH_LONG).show()
                        fragment.activity?.finishAffinity()
                    }
                    else -> throw NullPointerException()
                }
                return true
            }
        }

        class PreferenceClickListener internal constructor(
            private val kind: Int,
            private val fragment: SettingsFragment
        ) : Preference.OnPreferenceClickListener {
            /**
             * SIGN_OUT and SUPPORT return true, which marks the click as handled, while ADS
             * returns false.
             */
            override fun onPreferenceClick(preference: Preference): Boolean {
                when (kind) {
                    KIND_SIGN_OUT -> {
                        // Dialog id 1 is the value onPositive matches to remove the accounts.
                        DialogHelper.showConfirmDialogByRes(
                            fragment, 1, R.string.are_you_sure,
                            R.string.ok)
                        return true
                    }
                    KIND_SUPPORT -> {
                        // Pro users get the contact screen, whose result comes back to
                        // onActivityResult under code 3. Other users are sent to the go-pro
                        // screen.
                        if (fragment.prefsWrapper.isProVersion) {
                            val intent = Intent(fragment.activity, ContactUsActivity::class.java)
                            fragment.startActivityForResult(intent, 3)
                        } else {
                            fragment.activity?.let {
                                GoProActivity.startGoProActivity(
                                    it, 5)
                            }
                        }
                        return true
                    }
                    KIND_ADS -> {
                        // The switch is set from pro status rather than left as the tap made it.
                        // Pro users see it unchecked with a short toast, and other users see it
                        // checked and are sent to the go-pro screen. Returning false leaves the
                        // click to the default handling.
                        if (fragment.prefsWrapper.isProVersion) {
                            fragment.adsPreference.isChecked = false
                            Toast.makeText(
                                fragment.activity?.applicationContext,
                                R.string.block_ads_screen_title,
                                Toast.LENGTH_SHORT).show()
                        } else {
                            fragment.adsPreference.isChecked = true
                            fragment.activity?.let {
                                GoProActivity.startGoProActivity(
                                    it, 7)
                            }
                        }
                        return false
                    }
                    else -> throw NullPointerException()
                }
            }
        }

        /**
         * The codes 0, 1 and 2 are each used twice, but every such pair splits between the change
         * and click listeners. Within either listener each code is distinct, so each listener
         * still picks exactly one branch.
         */
        companion object {
            const val KIND_FONT_SIZE: Int = 2
            const val KIND_MIN_MINUTES_RANGE: Int = 5
            const val KIND_SIGN_OUT: Int = 1
            const val KIND_SUPPORT: Int = 0
            const val KIND_ADS: Int = 2
            const val KIND_FIRST_DAY_OF_WEEK: Int = 3
            const val KIND_CALENDAR_WEEK_NUMBER: Int = 4
            const val KIND_APP_THEME: Int = 1
            const val KIND_LANGUAGE: Int = 0
            const val KIND_ORIENTATION: Int = 6
        }
    }
}
