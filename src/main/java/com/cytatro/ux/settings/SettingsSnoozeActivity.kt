/*
 * Hosts SettingsSnoozeFragment in its own layout with a toolbar and an Up button. Theme,
 * orientation and language from Prefs.Settings2 are applied before the base onCreate. The fragment
 * is added only on a first launch, and start() opens the screen.
 */
package com.cytatro.ux.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import app.contact.SettingsSnoozeFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class SettingsSnoozeActivity : ImmLeakFixActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must come before super.onCreate and setContentView to affect the inflated
        // views.
        with(Prefs.Settings2(this)) {
            setTheme(appTheme.noTitleBarTheme)
            applyOrientation(this@SettingsSnoozeActivity)
            applyLanguage(this@SettingsSnoozeActivity)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_snooze)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // On recreation, the FragmentManager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            val fragmentManager: FragmentManager = supportFragmentManager
            val transaction: FragmentTransaction = fragmentManager.beginTransaction()
            val fragment: Fragment = SettingsSnoozeFragment().apply {
                // The fragment receives an empty arguments bundle.
                this.arguments = Bundle()
            }
            transaction.add(R.id.fragment_content, fragment)
            transaction.commit()
        }
        FirebaseAnalytics.getInstance(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up closes this screen, and the base method still runs, with its result returned.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * This uses an explicit intent with no extras or flags.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsSnoozeActivity::class.java))
        }
    }
}
