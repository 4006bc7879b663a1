/*
 * Hosts BDayImportFragment in a screen with its own toolbar and up button. onCreate applies the
 * stored theme, orientation and language, then lets the superclass create the activity. It then
 * inflates the layout and adds the fragment to the content container with an empty argument
 * bundle. The up button finishes the activity.
 */
package com.cytatro.ux.imprt

import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class BDayImportActivity : ImmLeakFixActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate and setContentView so that the inflated views
    // use it.
    val settings = Prefs.Settings2(this)
    setTheme(settings.appTheme.noTitleBarTheme)
    settings.applyOrientation(this)
    settings.applyLanguage(this)

    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_bday_import)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)

    val fragmentManager = supportFragmentManager
    val transaction = fragmentManager.beginTransaction()
    val fragment = BDayImportFragment()
    val args = Bundle()
    fragment.arguments = args
    transaction.add(R.id.fragment_content, fragment)
    transaction.commit()

    FirebaseAnalytics.getInstance(this)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        // app icon in action bar clicked; close this screen.
        finish()
      }
    }

    // Home finishes the screen, then still defers to the superclass for the returned result.
    return super.onOptionsItemSelected(item)
  }

  companion object {
    private val TAG: String = BDayImportActivity::class.java.simpleName
  }
}
