/*
 * Hosts BackupFragment in a toolbar screen that uses the app's stored theme, orientation and
 * language, and closes when Up is pressed.
 */
package com.cytatro.ux.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.backup.BackupFragment
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.pro.R

/**
 * Hosts BackupFragment: the backup and restore screen opened from the extended settings.
 */
class BackupActivity : ImmLeakFixActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val settings = Prefs.Settings2(this)
        // Theme, orientation and language are applied before super.onCreate, so the views created
        // next already use them.
        setTheme(settings.appTheme.noTitleBarTheme)
        settings.applyOrientation(this)
        settings.applyLanguage(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Added only on first creation; after a recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_content, BackupFragment())
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up simply finishes this activity, returning to whatever screen opened it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
