/*
 * Hosts AlarmNotWorkingFragment with the same start-up order as the other screens: settings first,
 * then super.onCreate, layout, toolbar and a one-time fragment add. It also offers two public
 * handlers that take a View. onSendFeedbackClick opens an email draft through an app chooser.
 * onGoToSettingsClick opens the device settings.
 */
package com.cytatro.ux.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.dialog.AlarmNotWorkingFragment
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class AlarmNotWorkingActivity : ImmLeakFixActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val helper = Prefs.Settings2(this)
        // Apply the user's theme before the activity is created.
        setTheme(helper.appTheme.noTitleBarTheme)
        helper.applyOrientation(this)
        helper.applyLanguage(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alarm_not_working)


        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Skipped after a restore because the fragment manager has already re-created the saved
        // fragment.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val fragment: Fragment = AlarmNotWorkingFragment()
            fragment.arguments = Bundle()
            fragmentTransaction.add(R.id.fragment_content, fragment)
            fragmentTransaction.commit()
        }

        FirebaseAnalytics.getInstance(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up finishes the activity, and super's result is still returned.
            android.R.id.home ->
                finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun onSendFeedbackClick(view: View) {
        // ACTION_SENDTO with a mailto Uri limits the targets to apps that handle email addresses.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.prefs_alarm_not_working))
        // Wrapping the intent in a chooser titled Choose shows the app picker on every click
        // instead of reusing a remembered default.
        startActivity(Intent.createChooser(intent, "Choose"))
    }

    fun onGoToSettingsClick(view: View) {
        // Opens the top-level system settings screen, not a page specific to this app.
        startActivity(Intent(Settings.ACTION_SETTINGS))
    }

    companion object {
        val TAG = AlarmNotWorkingActivity::class.java.simpleName
    }
}
