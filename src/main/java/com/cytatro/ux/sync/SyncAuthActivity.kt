/*
 * Hosts SyncAuthFragment in a screen with a toolbar whose up arrow acts as back. Theme,
 * orientation and language from Prefs.Settings2 are applied before the superclass onCreate, so the
 * layout inflates with them.
 */
package com.cytatro.ux.sync

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import app.sync.auth.SyncAuthFragment
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class SyncAuthActivity : ImmLeakFixActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // These settings must come before super.onCreate and setContentView, because the theme and
        // locale only affect views inflated afterwards.
        val settings = Prefs.Settings2(this)
        setTheme(settings.appTheme.noTitleBarTheme)

        settings.applyOrientation(this)
        settings.applyLanguage(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_auth)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = ""

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment: Fragment = SyncAuthFragment()
            fragment.arguments = Bundle()
            transaction.add(R.id.fragment_content, fragment)
            transaction.commit()
        }

        FirebaseAnalytics.getInstance(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow is treated as a back press rather than a parent navigation.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        private val TAG = SyncAuthActivity::class.java.simpleName
    }
}
