/*
 * Opens the detail screen for a one-off reminder, or turns an outside request into such a
 * reminder. If the intent carries "extra_bzzz", that JSON is parsed and handed to a
 * BZDetailsFragment together with the mic and send flags. Otherwise the intent action decides what
 * to do: calendar insert or edit, an NDEF tag, or a plain-text share each build a Bzzz through
 * createBzzz. Each of these then starts this same activity again through launch and finishes, so
 * the new instance takes the "extra_bzzz" branch. Any other action or failing input relaunches
 * with an empty reminder. The Launcher companion holds the builders and launchers.
 */
package com.cytatro.ux

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.view.WindowManager
import app.date.DateUtils
import app.date.HashUtils
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.io.model.Bzzz
import com.cytatro.io.model.NdefTransport
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.GsonBuilder
import java.nio.charset.Charset
import java.util.Calendar
import java.util.GregorianCalendar

class BZDetailsActivity : ImmLeakFixActivity() {
    /**
     * Both flags are read from the launching intent and only forwarded into the fragment's
     * arguments.
     */
    private var startMic = false
    private var startSend = false

    override fun onCreate(savedInstanceState: Bundle?) {

        val prefs = Prefs.Settings2(this)
        setTheme(prefs.appTheme.bzDetailsTheme)
        prefs.applyOrientation(this)
        prefs.applyLanguage(this)
        super.onCreate(savedInstanceState)

        // These flags turn the screen on, keep it on and show the window over the lock screen, so
        // the reminder is visible when it is opened from a locked device.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        startMic = getIntent().getBooleanExtra("extra_start_mic", false)
        startSend = getIntent().getBooleanExtra("extra_start_send", false)
        // Zero resources disable the window transition, so a relaunch from one of the branches
        // below does not animate twice.
        overridePendingTransition(0, 0)

        val actionIntent = getIntent()
        val bundle = actionIntent.extras
        if (bundle != null && bundle.containsKey("extra_bzzz")) {
            // Only the branch that actually shows content sets a layout. The other branches just
            // build a reminder, relaunch and finish.
            window.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            setContentView(R.layout.activity_bz_details)

            val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .setPrettyPrinting()
                    .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                    .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                    .create()
            val bzzz = gson.fromJson<Bzzz>(getIntent().getStringExtra("extra_bzzz"), Bzzz::class.java)
            if (savedInstanceState == null) {
                val fragment = BZDetailsFragment()
                val fragmentArguments = Bundle()
                val fragmentGson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .setPrettyPrinting()
                        .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                        .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                        .create()
                fragmentArguments.putString("extra_bzzz", fragmentGson.toJson(bzzz))
                fragmentArguments.putBoolean("extra_start_mic", startMic)
                fragmentArguments.putBoolean("extra_start_send", startSend)
                fragment.arguments = fragmentArguments
                supportFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.fragment_content, fragment)
                        .commit()
            }

        } else {


            // action and type come from the same intent that getIntent() returns in the branches
            // below.
            val action = intent.action
            val type = intent.type

            val content: String

            // Calendar-style insert: "title" becomes the description. "beginTime" is -1 when it is
            // missing, and then createBzzz chooses the time itself.
            if (Intent.ACTION_INSERT.equals(action, ignoreCase = true)) {
                content = getIntent().getStringExtra("title") ?: ""

                val dateBegin = getIntent().getLongExtra("beginTime", -1)
                var todayTime: DateUtils.TimeWrapper? = null

                if (dateBegin > -1) {
                    val instance = Calendar.getInstance()
                    instance.setTimeInMillis(dateBegin)
                    // Only the hour is replaced, using the whole part of morningTimeHours, and the
                    // minutes of beginTime stay. Example: beginTime at 14:45 with morningTimeHours
                    // 8.5 gives 08:45 on that day.
                    instance.set(Calendar.HOUR_OF_DAY, prefs.morningTimeHours.toInt())
                    todayTime = DateUtils.TimeWrapper(instance)
                }

                val bzzz = Launcher.createBzzz(this, content, todayTime, 0,  "0")

                // A short description holding a phone number becomes a dial action
                if (getIntent().hasExtra(CalendarContract.Events.DESCRIPTION)) {
                    val description : String = getIntent().getStringExtra(CalendarContract.Events.DESCRIPTION)!!
                    // Everything except '+' and digits is stripped. Example: "Call +1 (555) 010"
                    // leaves "+1555010", which is longer than 3 characters, so the reminder gets
                    // the action tel:+1555010.
                    if (description.length < 32) {
                        val phoneWithCodes = description.replace("[^+0-9]".toRegex(), "")
                        if (phoneWithCodes.length > 3) {
                            bzzz.extraAction = Intent.ACTION_DIAL
                            bzzz.extraUri = "tel:$phoneWithCodes"
                        }
                    }
                }

                Launcher.launch(this, null, bzzz)
                finish()

            } else if (Intent.ACTION_EDIT.equals(action, ignoreCase = true)) {
                content = getIntent().getStringExtra("title") ?: ""


                val dateBegin = getIntent().getLongExtra("beginTime", -1)
                var todayTime: DateUtils.TimeWrapper? = null

                if (dateBegin > -1) {
                    val instance = Calendar.getInstance()
                    instance.setTimeInMillis(dateBegin)
                    instance.set(Calendar.HOUR_OF_DAY, prefs.morningTimeHours.toInt())
                    todayTime = DateUtils.TimeWrapper(instance)
                }

                val bzzz = Launcher.createBzzz(this, content, todayTime, 0,  "0")
                if (getIntent().hasExtra(CalendarContract.Events.DESCRIPTION)) {
                    val description : String = getIntent().getStringExtra(CalendarContract.Events.DESCRIPTION)!!
                    if (description.length < 32) {
                        val phoneWithCodes = description.replace("[^+0-9]".toRegex(), "")
                        if (phoneWithCodes.length > 3) {
                            bzzz.extraAction = Intent.ACTION_DIAL
                            bzzz.extraUri = "tel:$phoneWithCodes"
                        }
                    }
                }
                Launcher.launch(this, null, bzzz)
                finish()

            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action, ignoreCase = true)) {
                try {
                    // The first record of the first NDEF message is read as UTF-8. A missing
                    // extra, an empty array, a payload shorter than three characters or bad JSON
                    // all throw, and the catch below handles each of them.
                    val inputMessage = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)!![0] as NdefMessage
                    val charset = Charset.forName("utf-8")
                    val inputString = String(inputMessage.records[0].payload, charset)

                    val gson = GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .setPrettyPrinting()
                            .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                            .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                            .create()
                    // The JSON starts after the first three characters of the payload
                    val ndefTransport = gson.fromJson(inputString.substring(3), NdefTransport::class.java)

                    // Only the description of the first transported Bzzz is used; its other fields
                    // and any further entries are dropped. A null or empty list gives an empty
                    // description.
                    val bzzzs = ndefTransport.bzzzs
                    var content = ""
                    if (bzzzs != null && bzzzs.size != 0) {

                        if (bzzzs != null) {
                            content = bzzzs[0].description ?: ""
                        }
                    }

                    Launcher.launch(this, null, Launcher.createBzzz(this, content,null, 0,  "0"))
                    finish()

                } catch (ex: Exception) {
                    Launcher.launchWithColor(this, "0")
                    finish()

                }

            } else if (Intent.ACTION_SEND.equals(action, ignoreCase = true) && type == "text/plain") {
                val extraText = getIntent().getStringExtra(Intent.EXTRA_TEXT)
                if (extraText != null && extraText.length > 0) {
                    val bzzz = Launcher.createBzzz(this, extraText, null, 0,  "0")
                    Launcher.launch(this, null, bzzz)
                    finish()
                } else {
                    Launcher.launchWithColor(this, "0")
                    finish()
                }


            } else {
                Launcher.launchWithColor(this, "0")
                finish()
            }
        }

        // LAYOUT_STABLE is ORed into the current flags, so any flags already set on the decor view
        // are kept.
        val decorView = window.decorView
        val uiOptions = decorView.systemUiVisibility
        val newUiOptions = uiOptions or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = newUiOptions

        FirebaseAnalytics.getInstance(this)

    }

    /**
     * Every builder and launcher here ends in createBzzz and launch, and uses "0" as the default
     * colorId.
     */
    companion object Launcher {

        /**
         * The empty description and reminderInterval 0 mean the time is placed by the rules in
         * createBzzz, not used exactly as given.
         */
        fun launchAtTime(activity: Activity, view: View?, todayTime: DateUtils.TimeWrapper) {
            val bzzz = createBzzz(activity, "", todayTime, 0,  "0")
            launch(activity, view, bzzz)
        }

        /**
         * The reminder is sent as JSON from ImmLeakFixActivity.toJson, and onCreate parses it back
         * with its own Gson setup. Both flags default to false.
         */
        fun launch(activity: Activity, view: View?, bzzz: Bzzz,
                   startMic: Boolean = false, startSend: Boolean = false) {
            val intent = Intent(activity, BZDetailsActivity::class.java)
            intent.putExtra("extra_bzzz", ImmLeakFixActivity.toJson(bzzz))
            intent.putExtra("extra_start_mic", startMic)
            intent.putExtra("extra_start_send", startSend)
            if (view != null) {
                val options = androidx.core.app.ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, 0, 0)
                androidx.core.content.ContextCompat.startActivity(activity, intent, options.toBundle())
            } else {
                activity.startActivity(intent)
            }
        }

        /**
         * An empty or null description leaves the default one. A given todayTime replaces dateBzzz
         * directly, so the time placement in createBzzz does not apply to it. startSend is always
         * true here.
         */
        fun launchWithDescription(activity: Activity, todayTime: DateUtils.TimeWrapper?, description: String?) {
            val bzzz = createDefault(activity)
            if (description != null && description.length > 0)
                bzzz.description = description
            if (todayTime != null)
                bzzz.dateBzzz = todayTime.calendar
            launch(activity, null, bzzz, false, true)
        }

        fun launchWithColor(activity: Activity, colorId: String) {
            launch(activity, null, createBzzz(activity, "", null, 0,  colorId))
        }

        fun createDefault(context: Context): Bzzz {
            return createBzzz(context, "", null, 0,  "0")
        }

        /**
         * The time is chosen in this order: reminderInterval is added first, then one of three
         * cases applies. With interval 0 and "need_add_for_tomorrow" set, the time moves forward
         * by getMillisToMorning. With interval 0 and no time given, it advances to the next hour.
         * Otherwise, including a given time with interval 0 when that setting is off, the minutes
         * are rounded to minMinutesRange.
         */
        fun createBzzz(context: Context, description: String, todayTime: DateUtils.TimeWrapper?, reminderInterval: Long, colorId: String): Bzzz {
            val bzzz = Bzzz()
            bzzz.status = "NEW"
            bzzz.alarm = "ONCE"
            bzzz.colorId = colorId
            val time = if (todayTime == null) DateUtils.TimeWrapper() else DateUtils.TimeWrapper(todayTime)
            time.addMillis(reminderInterval)

            val prefs = Prefs.Settings2(context)
            if (reminderInterval == 0L && prefs.prefs.getBoolean("need_add_for_tomorrow", false)) {
                time.addMillis(DateUtils.getMillisToMorning(context, time))
                if (todayTime != null) {
                    // A day is taken back when the caller gave a time.
                    time.addMillis(-android.text.format.DateUtils.DAY_IN_MILLIS)
                }
            } else if (reminderInterval == 0L && todayTime == null) {
                time.advanceToNextHour()
            } else {
                time.roundMinutes(Prefs.Settings2(context).minMinutesRange)
            }

            // dateCreated is always the current moment, whatever time the reminder is set for.
            val calendarCreate = Calendar.getInstance()
            bzzz.dateCreated = calendarCreate
            bzzz.dateBzzz = time.calendar
            bzzz.description = description
            return bzzz
        }

    }


    /**
     * Acts the same as pressing back. The View parameter is not used.
     */
    fun onSpringClick(view: View) {
        onBackPressed()
    }
}
