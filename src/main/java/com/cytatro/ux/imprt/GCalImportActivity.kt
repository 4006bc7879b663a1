/*
 * Hosts the calendar import screen by placing GCalImportFragment inside a themed activity.
 * onCreate reads Prefs.Settings2 and applies the theme, orientation and language before
 * super.onCreate. It then inflates the layout, makes the toolbar the action bar and adds the
 * fragment into fragment_content, but only on a fresh start. The Up button closes the activity.
 */
package com.cytatro.ux.imprt

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class GCalImportActivity : ImmLeakFixActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val settings = Prefs.Settings2(this)
        // Apply the user's theme before the activity is created.
        setTheme(settings.appTheme.noTitleBarTheme)
        settings.applyOrientation(this)
        settings.applyLanguage(this)
        // Runs only after the settings are applied, so the layout inflated next picks up the
        // chosen theme and language.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gcal_import)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // On a restore the fragment manager brings back the saved fragment itself, so adding one
        // here too would stack a second copy.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val fragment: Fragment = GCalImportFragment()
            fragment.arguments = Bundle()
            fragmentTransaction.add(R.id.fragment_content, fragment)
            fragmentTransaction.commit()
        }

        FirebaseAnalytics.getInstance(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up finishes the activity, but the call still falls through to super, whose result is
            // returned.
            android.R.id.home ->
                finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TAG = GCalImportActivity::class.java.simpleName
    }
}
