/*
 * Subclasses give only the page, through createFragment; onCreate applies the stored theme,
 * orientation and language, then builds the layout and adds the page, and the action bar's up
 * arrow closes the screen.
 */
package app.contact

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.pro.R

/**
 * A settings screen: the settings theme with its action bar, and the page that createFragment
 * gives, added once into fragment_content.
 */
abstract class SettingsBaseActivity : ImmLeakFixActivity() {

    abstract fun createFragment(): Fragment

    /**
     * Theme and language are applied before super.onCreate and setContentView, because setTheme
     * only takes effect on views inflated after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        with(Prefs.Settings2(this)) {
            setTheme(appTheme.settingsTheme)
            applyOrientation(this@SettingsBaseActivity)
            applyLanguage(this@SettingsBaseActivity)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // On recreation the fragment manager restores the page itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_content, createFragment())
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
