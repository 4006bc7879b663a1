/*
 * Shows the detail screen for a yearly birthday reminder and builds such reminders from a picked
 * date. createBirthdayBzzz turns a date into a Bzzz that repeats each year, taking the clock time,
 * color and advance interval from Prefs.Settings2. launch writes a Bzzz as JSON into the
 * "extra_bzzz" extra. onCreate reads that JSON back with a Gson that handles Calendar fields, then
 * passes it on to a BDayDetailsFragment as that fragment's arguments.
 */
package com.cytatro.ux

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.date.DateUtils
import app.date.HashUtils
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.GregorianCalendar

class BDayDetailsActivity : ImmLeakFixActivity() {

    companion object {

        /**
         * dateBirth keeps the given day at the configured time, and dateBzzz is the same moment
         * one year later. time.month goes straight into Calendar.MONTH, so it must be zero-based.
         * Example: 29 Feb 2000 with bdayTime 9.5 gives dateBirth 29 Feb 2000 09:30 and dateBzzz 28
         * Feb 2001 09:30.
         */
        fun createBirthdayBzzz(context: Context, time: DateUtils.TimeWrapper): Bzzz {
            val prefs = Prefs.Settings2(context)
            val bzzz = Bzzz()
            bzzz.status = "NEW"
            bzzz.alarm = "REPEAT_YEAR"
            bzzz.colorId = prefs.bdayColor

            val birthDate = GregorianCalendar()
            birthDate.set(Calendar.YEAR, time.year)
            birthDate.set(Calendar.MONTH, time.month)
            birthDate.set(Calendar.DAY_OF_MONTH, time.dayOfMonth)
            val hours = prefs.bdayTime
            birthDate.set(Calendar.HOUR_OF_DAY, hours.toInt())
            // getBdayTime is in fractional hours; 9.5 gives hour 9 and minute 30, and the minute
            // is rounded, so 7.1166665 gives 7:07.
            birthDate.set(Calendar.MINUTE, Math.round((hours - hours.toInt()) * 60))
            birthDate.set(Calendar.SECOND, 0)

            // A clone is stored because birthDate is moved forward a year below, and dateBirth
            // must keep the original year.
            bzzz.dateBirth = birthDate.clone() as Calendar

            // The next reminder is one year later, clamped to the last day of the month
            birthDate.add(Calendar.YEAR, 1)
            if (birthDate.getActualMaximum(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH)) {
                birthDate.set(Calendar.DAY_OF_MONTH, birthDate.getActualMaximum(Calendar.DAY_OF_MONTH))
            }

            bzzz.dateBzzz = birthDate.clone() as Calendar
            bzzz.inAdvanceInterval = prefs.remindBeforeInterval
            return bzzz
        }



        /**
         * With a view, the new screen scales up from that view's bounds, starting at zero size.
         * Without a view it opens with the default transition.
         */
        fun launch(activity: Activity, view: View?, bzzz: Bzzz) {
            val intent = Intent(activity, BDayDetailsActivity::class.java)
            intent.putExtra("extra_bzzz", ImmLeakFixActivity.toJson(bzzz))
            if (view != null) {
                val options = androidx.core.app.ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, 0, 0)
                androidx.core.content.ContextCompat.startActivity(activity, intent, options.toBundle())
            } else {
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Theme, orientation and language are applied before super.onCreate, so they are in place
     * before any view is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = Prefs.Settings2(this)
        setTheme(prefs.appTheme.noTitleBarTheme)
        prefs.applyOrientation(this)
        prefs.applyLanguage(this)
        super.onCreate(savedInstanceState)


        val json = intent.getStringExtra("extra_bzzz")
        // Dates use the yyyy-MM-dd'T'HH:mm:ss pattern. The adapter is registered for both Calendar
        // and GregorianCalendar because Gson matches registered adapters by exact type.
        val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .setPrettyPrinting()
                .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                .create()
        val bzzz = gson.fromJson<Bzzz>(json, Bzzz::class.java)

        setContentView(R.layout.activity_bday)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)



        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = BDayDetailsFragment()
            val fragmentArguments = Bundle()
            val fragmentGson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .setPrettyPrinting()
                    .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                    .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                    .create()
            // The fragment reads the reminder from its own "extra_bzzz" argument, as JSON written
            // by the same Gson settings.
            fragmentArguments.putString("extra_bzzz", fragmentGson.toJson(bzzz))
            fragment.arguments = fragmentArguments
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_content, fragment)
                    .commit()
        }

        FirebaseAnalytics.getInstance(this)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bday, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button closes the screen, but the call still falls through to super and returns
        // whatever it returns.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
