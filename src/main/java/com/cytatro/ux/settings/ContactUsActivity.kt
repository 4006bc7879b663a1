/*
 * Hosts ContactUsFragment, setting up the theme, orientation, language, toolbar and fragment in
 * the same order as the other settings screens. Its Up button behaves differently: it goes through
 * onBackPressed instead of finish. Any back handling that is registered, such as popping a
 * fragment back stack entry, therefore runs before the activity closes.
 */
package com.cytatro.ux.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.contact.ContactUsFragment
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class ContactUsActivity : ImmLeakFixActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val helper = Prefs.Settings2(this)
        // Apply the user's theme before the activity is created.
        setTheme(helper.appTheme.noTitleBarTheme)
        helper.applyOrientation(this)
        helper.applyLanguage(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contact_us)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // On a restore the saved fragment comes back on its own, so it is added here only once.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val fragment: Fragment = ContactUsFragment()
            fragment.arguments = Bundle()
            fragmentTransaction.add(R.id.fragment_content, fragment)
            fragmentTransaction.commit()
        }

        FirebaseAnalytics.getInstance(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Unlike finish(), this goes through the back dispatch path, so registered back
                // callbacks get the first chance to handle the event.
                onBackPressed()
                // Returning true marks the item as handled and skips super.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TAG = ContactUsActivity::class.java.simpleName
    }
}
