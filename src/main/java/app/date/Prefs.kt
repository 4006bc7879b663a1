/*
 * Typed access to one private SharedPreferences file named "PREFS", plus enums that map a stored
 * theme or font-size name to sets of Android resource ids. Settings2 is the entry point: it reads
 * each value on demand and writes through apply(), so later reads from the same process already
 * see the change. Constructing it records the install date on first run and resolves the display
 * texts for the repeat settings. Many numeric choices are stored as strings and parsed on every
 * read. Sound settings are keyed by a colour index from 0 to 5, and widget settings by the app
 * widget id.
 */
package app.date

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.text.format.DateFormat
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.pro.R
import com.cytatro.service.PlaybackService
import java.util.Calendar
import java.util.Locale

object Prefs {
    private val TAG = Prefs::class.java.simpleName

    /**
     * Resource ids for the whole app UI under one theme. Theme getters rebuild the constant from
     * its stored name() with valueOf, so renaming a constant makes stored values fail to load.
     */
    enum class AppTheme(
            val title: Int,
            val mainTheme: Int,
            val bzingListTheme: Int,
            val bzDetailsTheme: Int,
            val bdayDetailsTheme: Int,
            val settingsTheme: Int,
            val noTitleBarTheme: Int,
            val dotDrawable: Int,
            val permanentNotificationLayout: Int,
            val bdayIcon: Int
    ) {
        DARK(R.string.dark, R.style.Theme_BZ_Dark, R.style.Theme_BZ_Dark_Bzing,
                R.style.Theme_BZ_Dark_BZDetails, R.style.Theme_BZ_Dark_BdayDetails,
                R.style.Theme_BZ_Dark_Settings,
                R.style.Theme_BZ_Dark_NoTitleBar, R.drawable.calendar_dot_dark,
                R.layout.notification_permanent_dark, R.drawable.ic_ab_bday_dark),
        LIGHT(R.string.light, R.style.Theme_BZ_Light,
                R.style.Theme_BZ_Light_Bzing,
                R.style.Theme_BZ_Light_BZDetails,
                R.style.Theme_BZ_Light_BdayDetails,
                R.style.Theme_BZ_Light_Settings,
                R.style.Theme_BZ_Light_NoTitleBar,
                R.drawable.calendar_dot_light, R.layout.notification_permanent_light,
                R.drawable.ic_ab_bday_light)
    }

    /**
     * Layout, drawable and colour resource ids used when inflating app widgets. The constant name
     * is stored per widget under "app_widget_<id>_theme".
     */
    enum class WidgetTheme(val lineWidgetLayout: Int, val bdayCountdownBlankWidgetLayout: Int,
                           val bdayCountdownWidgetLayout: Int,
                           val listWidgetLayout: Int,
                           val listWidgetItemLayout: Int,
                           val calendarWidgetLayout: Int,
                           val calendarWidgetItemLayout: Int,
                           val birthdayIcon: Int,
                           val textColor: Int,
                           val dotLayout: Int) {
        DARK(R.layout.appwidget_line_dark, R.layout.appwidget_bday_countdown_blank_layout_dark,
                R.layout.appwidget_bday_countdown_layout_dark,
                R.layout.appwidget_list_dark, R.layout.list_bz_widget_dark,
                R.layout.appwidget_calendar_dark,
                R.layout.custom_calendar_item_dark, R.drawable.ic_ab_bday_dark,
                R.color.text_primary_dark, R.layout.custom_calendar_dot_dark),
        LIGHT(R.layout.appwidget_line_light, R.layout.appwidget_bday_countdown_blank_layout_light,
                R.layout.appwidget_bday_countdown_layout_light,
                R.layout.appwidget_list_light, R.layout.list_bz_widget_light,
                R.layout.appwidget_calendar_light,
                R.layout.custom_calendar_item_light, R.drawable.ic_ab_bday_light,
                R.color.text_primary_light, R.layout.custom_calendar_dot_light)
    }

    /**
     * Every instance opens the same "PREFS" file, so several instances share state. Keeping only
     * the application context means a Settings2 held beyond an Activity does not keep that
     * Activity alive.
     */
    class Settings2(context: Context) {
        val prefs: SharedPreferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        private val context = context.applicationContext
        val repeatPeriodText: String
        val repeatTimesText: String

        init {
            // A missing "install_date2" key marks the first run. Only then is the
            // permanent-notification flag reset to false and the current time saved as the install
            // date.
            if (!prefs.contains("install_date2")) {
                // save install date
                val installDate = DateUtils.TimeWrapper()

                prefs.edit().putBoolean("need_show_permanent_notification", false).apply()

                prefs.edit().putString("install_date2", installDate.toIsoString()).apply()
            }
            // Both texts are computed once, here, and do not follow later changes to the
            // preferences. The stored value is used as an array index, so a value outside the
            // entries array throws.
            val periodValues =
                    context.resources.getStringArray(R.array.prefs_repeat_period_entries)
            // With no stored "repeat_period2", repeatPeriod falls back to "0" or "2" depending on
            // aggressive_reminder. For example, with aggressive mode off this picks entry 2.
            repeatPeriodText = periodValues[repeatPeriod.toInt()]
            val timesValues =
                    context.resources.getStringArray(R.array.prefs_repeat_times_entries)
            repeatTimesText = timesValues[repeatTimes]
        }


        fun setString(name: String, value: String) {
            prefs.edit().putString(name, value).apply()
        }

        /**
         * Returns defaultValue only when the key is absent. A key holding another type makes
         * SharedPreferences throw ClassCastException.
         */
        fun getString(name: String, defaultValue: String): String? {
            return prefs.getString(name, defaultValue)
        }

        val isProVersion: Boolean
            get() = "com.cytatro.pro".contains("pro") || prefs.getBoolean("is_ads_blocked", false)

        fun setAdsBlocked(needShowPermanentNotification: Boolean) {
            prefs.edit().putBoolean("is_ads_blocked", needShowPermanentNotification).apply()
        }

        val is24Hour: Boolean
            get() {
                // Without a stored "is24h" choice, the system 24-hour setting is used as the
                // default.
                val defaultValue = if (context != null) DateFormat.is24HourFormat(context) else true
                return prefs.getBoolean("is24h", defaultValue)
            }

        val vibrationPattern: LongArray?
            get() {
                // The stored index selects a pattern of alternating wait and vibrate times in
                // milliseconds, beginning with a 200 ms wait. Indexes 0-2 give three pulses, 3-5
                // two, and 6-8 one, each row stepping through 750, 500 and 250 ms pulses. The
                // default "4" yields a 200 ms wait then two 500 ms pulses; an unknown index
                // returns null, and a non-numeric string throws NumberFormatException.
                return when (prefs.getString("notification_vibration", "4")!!.toInt()) {
                    0 -> longArrayOf(200, 750, 250, 750, 250, 750)
                    1 -> longArrayOf(200, 500, 250, 500, 250, 500)
                    2 -> longArrayOf(200, 250, 250, 250, 250, 250)
                    3 -> longArrayOf(200, 750, 250, 750)
                    4 -> longArrayOf(200, 500, 250, 500)
                    5 -> longArrayOf(200, 250, 250, 250)
                    6 -> longArrayOf(200, 750)
                    7 -> longArrayOf(200, 500)
                    8 -> longArrayOf(200, 250)
                    else -> null
                }
            }

        /**
         * Falls back to the current time if the key was removed after construction, so the result
         * is never null.
         */
        fun getInstallDate(): DateUtils.TimeWrapper {
            val installDateString = prefs.getString("install_date2", null)
            return if (installDateString != null) {
                DateUtils.TimeWrapper(installDateString)
            } else {
                DateUtils.TimeWrapper()
            }
        }

        fun setInstallDate(timeWrapper: DateUtils.TimeWrapper) {
            prefs.edit().putString("install_date2", timeWrapper.toIsoString()).apply()
        }

        /**
         * A saved "lang6" value always wins. Otherwise the system locale is matched against
         * R.array.prefs_language_values and the first match is persisted, so detection happens
         * only once.
         */
        val language: String
            get() {
                if (prefs.contains("lang6")) {
                    return prefs.getString("lang6", "en")!!
                }

                val conf = context.resources.configuration
                var sysLangCode = conf.locale.language
                sysLangCode = sysLangCode.toLowerCase()
                var sysCountryCode: String? = conf.locale.country
                sysCountryCode = sysCountryCode?.toUpperCase()
                val values = context.resources.getStringArray(R.array.prefs_language_values)
                for (item in values) {
                    val isCurrentLangOrRegion: Boolean
                    // Region entries contain "-r" and match when both the system language and
                    // country appear in them as substrings; for example, "pt-rBR" matches system
                    // locale pt_BR. Plain entries must equal the language code exactly.
                    isCurrentLangOrRegion = if (item.contains("-r")) {
                        item.contains(sysLangCode) && item.contains(sysCountryCode!!)
                    } else {
                        item == sysLangCode
                    }

                    if (isCurrentLangOrRegion) {
                        // commit() writes synchronously and reports success. If the write fails,
                        // the loop keeps looking at later entries rather than returning an unsaved
                        // value.
                        val isSuccess = prefs.edit().putString("lang6", item).commit()
                        if (isSuccess) {
                            return item
                        }
                    }
                }
                // When no entry matches, English is stored so the loop is not repeated on later
                // reads.
                prefs.edit().putString("lang6", "en").apply()
                return "en"
            }

        val repeatPeriod: String
            get() {
                val defaultValue = if (isAggressiveReminder) "0" else "2"
                return prefs.getString("repeat_period2", defaultValue) ?: defaultValue
            }

        val repeatPeriodMillis: Long
            get() = when (repeatPeriod.toInt()) {
                1 -> 60L * 1000
                2 -> 5L * 60 * 1000
                3 -> 10L * 60 * 1000
                4 -> 15L * 60 * 1000
                5 -> 30L * 60 * 1000
                6 -> 60L * 60 * 1000L
                7 -> 60L * 60 * 1000 * 2L
                8 -> 60L * 60 * 1000 * 3L
                else -> -1
            }

        val remindBeforeInterval: Long
            get() {
                return prefs.getString("remind_before_interval", "4320")!!.toLong()
            }

        fun setFirstDayOfWeekSet(isSet: Boolean) {
            prefs.edit().putBoolean("first_day_of_week_set", isSet).apply()
        }

        fun setFirstDayOfWeek(firstDayOfWeek: String) {
            prefs.edit().putString("first_day_of_week", firstDayOfWeek).apply()
        }

        val firstDayOfWeek: Int
            get() {
                // The value is stored as a string holding a java.util.Calendar day constant. The
                // default is Calendar.SUNDAY, which is 1.
                return prefs.getString("first_day_of_week", Calendar.SUNDAY.toString())!!.toInt()
            }

        fun setMainTab(tab: Int) {
            prefs.edit().putInt("main_tab", tab).apply()
        }

        fun getMainTab(): Int {
            return prefs.getInt("main_tab", 0)
        }

        val volumeStream: Int
            get() {
                return prefs.getInt("com.cytatro.volume_stream", AudioManager.STREAM_NOTIFICATION)
            }

        fun getDuration(): Int {
            return prefs.getInt("duration", 60)
        }

        fun isCalendarWeekNumber(): Boolean {
            return prefs.getBoolean("calendar_week_number", false)
        }

        val bdayTime: Float
            get() {
                return prefs.getString("bday_time", "10")!!.toFloat()
            }

        val bdayColor: String
            get() {
                return prefs.getString("bday_color", "1")!!
            }

        val notificationLedColor: Int
            get() {
                // Indexes 1-3 map to the android.graphics.Color constants for blue, red and green.
                // The default "2" gives red.
                return when (prefs.getString("notification_led", "2")!!.toInt()) {
                    1 -> Color.BLUE
                    2 -> Color.RED
                    3 -> Color.GREEN
                    4 -> 4
                    else -> -7
                }
            }

        val permanentNotificationTimeFilter: Int
            get() = prefs.getInt("permanent_notification_time_filter", 1)

        val morningTimeHours: Float
            get() = prefs.getString("morning_time_hours", "10")!!.toFloat()

        val lunchTimeHours: Float
            get() = prefs.getString("lunch_time_hours", "14")!!.toFloat()

        val eveningTimeHours: Float
            get() = prefs.getString("evening_time_hours", "18")!!.toFloat()

        val minMinutesRange: Int
            get() = prefs.getString("min_minutes_range", "1")!!.toInt()

        val snoozeMinMinutes: Int
            get() = prefs.getString("snooze_min_minutes", "15")!!.toInt()

        val snooze30Minutes: Int
            get() = prefs.getString("snooze_30_minutes", "30")!!.toInt()

        val snooze45Minutes: Int
            get() = prefs.getString("snooze_45_minutes", "45")!!.toInt()

        val snooze60Minutes: Int
            get() = prefs.getString("snooze_60_minutes", "60")!!.toInt()

        fun setFirstBzzzSet(isSet: Boolean) {
            prefs.edit().putBoolean("first_bzzz_set", isSet).apply()
        }

        val autoDeleteDays: Int
            get() = prefs.getInt("auto_delete_days", 7)

        fun setAutoDeleteDays(days: Int) {
            prefs.edit().putInt("auto_delete_days", days).apply()
        }

        val isAggressiveReminder: Boolean
            get() = prefs.getBoolean("aggressive_reminder", false)

        val repeatTimes: Int
            get() = prefs.getString("repeat_times", "0")!!.toInt()

        /**
         * The shared fallback for every colour-specific sound, read from colour slot 0.
         */
        val defaultNotificationSound: String?
            get() = getNotificationSound(0)

        fun setDefaultNotificationSoundName(sound: String) {
            setNotificationSoundName(0, sound)
        }

        /**
         * Reads are lenient. Colours 1-5 fall back to the colour-0 sound, which in turn falls back
         * to PlaybackService.ringtoneUri, and any other index reads colour 0. For example, an
         * unset red sound returns the stored default sound, or the ringtone URI if that is unset
         * too.
         */
        fun getNotificationSound(color: Int): String? {
            when (color) {
                0 ->
                    return prefs.getString("notification_sound2", PlaybackService.ringtoneUri.toString())
                1 ->
                    return prefs.getString("notification_sound_blue", defaultNotificationSound)
                2 ->
                    return prefs.getString("notification_sound_red", defaultNotificationSound)
                3 ->
                    return prefs.getString("notification_sound_purple", defaultNotificationSound)
                4 ->
                    return prefs.getString("notification_sound_orange", defaultNotificationSound)
                5 ->
                    return prefs.getString("notification_sound_green", defaultNotificationSound)
                else ->
                    return prefs.getString("notification_sound2", PlaybackService.ringtoneUri.toString())
            }
        }

        /**
         * Unlike the getter, an index outside 0-5 throws here instead of falling back. Passing
         * null as the sound removes the key through the SharedPreferences editor, so the getter's
         * default applies again.
         */
        fun setNotificationSound(color: Int, sound: String?) {
            when (color) {
                0 ->
                    prefs.edit().putString("notification_sound2", sound).apply()
                1 ->
                    prefs.edit().putString("notification_sound_blue", sound).apply()
                2 ->
                    prefs.edit().putString("notification_sound_red", sound).apply()
                3 ->
                    prefs.edit().putString("notification_sound_purple", sound).apply()
                4 ->
                    prefs.edit().putString("notification_sound_orange", sound).apply()
                5 ->
                    prefs.edit().putString("notification_sound_green", sound).apply()
                else -> throw UnsupportedOperationException("no such color $color")
            }
        }

        /**
         * Colour 0 defaults to the "by default" label and colours 1-5 to the main notification
         * sound label. Any other index throws after the when finds no match.
         */
        fun getNotificationSoundName(color: Int): String {
            val byDefault = context.getString(R.string.by_default)
            val ringtone = context.getString(R.string.prefs_notification_sound_main)
            when (color) {
                0 ->
                    return prefs.getString("notification_sound_name2", byDefault)!!
                1 ->
                    return prefs.getString("notification_sound_blue_name", ringtone)!!
                2 ->
                    return prefs.getString("notification_sound_red_name", ringtone)!!
                3 ->
                    return prefs.getString("notification_sound_purple_name",
                            ringtone)!!
                4 ->
                    return prefs.getString("notification_sound_orange_name", ringtone)!!
                5 ->
                    return prefs.getString("notification_sound_green_name", ringtone)!!
            }
            throw UnsupportedOperationException("no such color $color")
        }

        /**
         * Keeps the human-readable name in step with setNotificationSound. Callers must update
         * both, because the name and the URI live under separate keys.
         */
        fun setNotificationSoundName(color: Int, sound: String) {
            when (color) {
                0 ->
                    prefs.edit().putString("notification_sound_name2", sound).apply()
                1 ->
                    prefs.edit().putString("notification_sound_blue_name", sound).apply()
                2 ->
                    prefs.edit().putString("notification_sound_red_name", sound).apply()
                3 ->
                    prefs.edit().putString("notification_sound_purple_name", sound).apply()
                4 ->
                    prefs.edit().putString("notification_sound_orange_name", sound).apply()
                5 ->
                    prefs.edit().putString("notification_sound_green_name", sound).apply()
                else -> throw UnsupportedOperationException("no such color $color")
            }
        }

        /**
         * Per-widget keys embed the id, so widget 7 reads "app_widget_7_alpha". The default 255 is
         * full opacity on the 0-255 alpha scale.
         */
        fun getAppWidgetAlpha(appWidgetId: Int): Int {
            return prefs.getInt("app_widget_${appWidgetId}_alpha", 255)
        }

        fun getAppWidgetTimeFilter(appWidgetId: Int): Long {
            return prefs.getLong("app_widget_${appWidgetId}_time_filter", 0)
        }

        /**
         * Removes every per-widget key in one batch, so after a widget is deleted its getters
         * return their defaults again: alpha 255, time filter 0 and theme DARK.
         */
        fun clearAppWidgetSettings(appWidgetId: Int) {
            prefs.edit()
                    .remove("app_widget_${appWidgetId}_theme")
                    .remove("app_widget_${appWidgetId}_alpha")
                    .remove("app_widget_${appWidgetId}_time_filter")
                    .remove("app_widget_${appWidgetId}_position")
                    .apply()
        }

        fun getFontSize(): FontSize {
            // valueOf throws IllegalArgumentException if the stored string is not exactly one of
            // the constant names.
            return FontSize.valueOf(prefs.getString("font_size", "MEDIUM")!!)
        }

        val appTheme: AppTheme
            get() {
                return AppTheme.valueOf(prefs.getString("app_theme", Prefs.LIGHT_NAME)!!)
            }

        /**
         * The permanent notification has its own theme, stored separately from the app theme and
         * defaulting to DARK.
         */
        val permanentNotificationTheme: AppTheme
            get() {
                return AppTheme.valueOf(prefs.getString("permanent_notification_theme",
                        Prefs.DARK_NAME)!!)
            }

        /**
         * Widgets with no saved theme use DEFAULT_WIDGET_THEME.
         */
        fun getAppWidgetTheme(appWidgetId: Int): WidgetTheme {
            return Prefs.WidgetTheme.valueOf(prefs.getString(
                    "app_widget_${appWidgetId}_theme",
                    Prefs.DEFAULT_WIDGET_THEME.name)!!)
        }

        @SuppressLint("SourceLockedOrientationActivity")
        fun applyOrientation(baseActivity: ImmLeakFixActivity) {
            // Only "1" and "2" lock the activity to portrait, and neither does so when the device
            // runs API level O. Any other value leaves the requested orientation untouched.
            val orientationSetting = (prefs.getString("orientation", "0") ?: "0").toInt()
            when (orientationSetting) {
                1 -> if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                    baseActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                2 -> if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                    baseActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                else -> {
                }
            }
        }

        /**
         * Must run before the activity inflates its views, because it rewrites the resources
         * configuration of the base context in place.
         */
        fun applyLanguage(baseActivity: ImmLeakFixActivity) {
            val baseContext = baseActivity.baseContext
            val resources = baseContext.resources
            val configuration = resources.configuration
            val displayMetrics = resources.displayMetrics
            var lang = language
            var region: String?
            var changed = false
            // Splits a stored code such as "pt-rBR" into the language "pt" and the region "BR". A
            // code without "-r" leaves region null.
            if (lang.contains("-r")) {
                lang = lang.split("-r").dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            }
            region = language
            if (region.contains("-r")) {
                region = region.split("-r").dropLastWhile { it.isEmpty() }.toTypedArray()[1]
            } else {
                region = null
            }

            var sysLangCode = configuration.locale.language
            sysLangCode = sysLangCode.toLowerCase()
            var sysCountryCode: String? = null
            if (configuration.locale.country != null) {
                sysCountryCode = configuration.locale.country
                sysCountryCode = sysCountryCode.toUpperCase()
            }

            // The locale is left alone only when it already matches. With a system country
            // present, both language and region must be equal. For example, a stored "de" on
            // system de_DE has a null region, so the update still runs and applies Locale("de").
            if (sysCountryCode != null) {
                if (lang == sysLangCode && region != null && region == sysCountryCode) {
                    changed = true
                }
            } else if (lang == sysLangCode) {
                changed = true
            }
            if (!changed) {
                val locale: Locale
                if (region != null) {
                    locale = Locale(lang, region)
                } else {
                    locale = Locale(lang)
                }
                // Changing the default locale affects the whole process, not only this activity,
                // and so affects later locale-dependent formatting.
                Locale.setDefault(locale)
                configuration.locale = locale

                baseContext.resources.updateConfiguration(configuration, displayMetrics)
            }
        }
    }

    @JvmField
    val LIGHT_NAME = AppTheme.LIGHT.name

    @JvmField
    val DARK_NAME = AppTheme.DARK.name

    @JvmField
    val DEFAULT_WIDGET_THEME: Prefs.WidgetTheme = Prefs.WidgetTheme.DARK


    /**
     * Each size names the list-row layout that is inflated for reminders. The stored "font_size"
     * string must match a constant name.
     */
    enum class FontSize(val bzzzLayout: Int) {
        SMALL(R.layout.list_reminder_small),
        MEDIUM(R.layout.list_reminder_medium),
        LARGE(R.layout.list_reminder_large)
    }
}
