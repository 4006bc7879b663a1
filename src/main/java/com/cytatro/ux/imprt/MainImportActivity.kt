package com.cytatro.ux.imprt

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.backup.MainImportFragment
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Opens with the theme, style and settings applied, the toolbar's Up button shown and the import
 * fragment added in the first onCreate.
 */
class MainImportActivity : ImmLeakFixActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val settings = Prefs.Settings2(this)
        // Apply the user's theme before the activity is created.
        setTheme(settings.appTheme.noTitleBarTheme)
        // Theme, style and settings are all applied before super.onCreate and setContentView, so
        // the inflated layout uses them.
        settings.applyOrientation(this)
        settings.applyLanguage(this)
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_main_import)

        // Set up the action bar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // After a restore the fragment manager re-adds the saved fragment, so it is added once.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val fragment: Fragment = MainImportFragment()
            // The arguments Bundle is empty, so the fragment always gets a non-null one.
            fragment.arguments = Bundle()
            fragmentTransaction.add(R.id.fragment_content, fragment)
            fragmentTransaction.commit()
        }

        FirebaseAnalytics.getInstance(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up just finishes this activity and returns to whatever launched it. The result of
            // super is returned either way.
            android.R.id.home ->
                finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TAG = MainImportActivity::class.java.simpleName
    }
}
