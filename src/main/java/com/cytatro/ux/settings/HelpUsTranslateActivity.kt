/*
 * Hosts HelpUsTranslateFragment below a toolbar with an up button, applying the saved theme,
 * orientation and language before the activity is created. The fragment is added only on first
 * creation, because after recreation the fragment manager restores it and adding it again would
 * stack a duplicate. Up presses are routed to back handling.
 */
package com.cytatro.ux.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.date.Prefs
import app.contact.HelpUsTranslateFragment
import app.reminder.list.ImmLeakFixActivity
import androidx.fragment.app.FragmentTransaction
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class HelpUsTranslateActivity : ImmLeakFixActivity() {
  companion object {
    private val TAG = HelpUsTranslateActivity::class.java.simpleName
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    val settings = Prefs.Settings2(this)
    setTheme(settings.appTheme.noTitleBarTheme)
    settings.applyOrientation(this)
    settings.applyLanguage(this)
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_help_us_translate)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)

    if (savedInstanceState == null) {
      val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
      val fragment: Fragment = HelpUsTranslateFragment()
      fragment.arguments = Bundle()
      transaction.add(R.id.fragment_content, fragment)
      transaction.commit()
    }

    FirebaseAnalytics.getInstance(this)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // Treats up like back, returning to whatever screen is below this one on the back stack.
      android.R.id.home -> {
        onBackPressed()
        true
      }

      else -> {
        super.onOptionsItemSelected(item)
      }
    }
  }
}
