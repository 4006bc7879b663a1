/*
 * Configuration screen for a home-screen widget. It reads the widget id from the launching intent
 * and checks which provider the widget belongs to. It then hosts a WidgetConfigureFragment with
 * that id, hiding the content options for BDayCountdownWidget and CalendarWidget.
 */
package com.cytatro.ux.widget

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.reminder.list.ImmLeakFixActivity
import app.widget.config.WidgetConfigureFragment
import app.date.Prefs
import com.cytatro.pro.R
import com.google.firebase.analytics.FirebaseAnalytics

class WidgetConfigureActivity : ImmLeakFixActivity() {
    /**
     * Stays 0 when the intent has no extras. Otherwise it becomes INVALID_APPWIDGET_ID when the
     * extra is missing.
     */
    var appWidgetId: Int = 0

    companion object {
        private val TAG = WidgetConfigureActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme, orientation and language are applied before super.onCreate and setContentView, so
        // the window and the inflated views pick them up.
        val settings = Prefs.Settings2(this)
        setTheme(settings.appTheme.mainTheme)
        settings.applyOrientation(this)
        settings.applyLanguage(this)

        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        setContentView(R.layout.activity_widget_configure)

        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        val provider = appWidgetInfo.provider
        val isBirthdayWidget = provider.className == BDayCountdownWidget::class.java.name
        val isCalendarWidget = provider.className == CalendarWidget::class.java.name

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val fragment = WidgetConfigureFragment()
            val args = Bundle()
            args.putInt("extra_app_widget_id", appWidgetId)
            args.putBoolean("extra_show_content_options",
                    !(isBirthdayWidget || isCalendarWidget))
            fragment.arguments = args
            fragmentTransaction.add(R.id.root, fragment)
            fragmentTransaction.commit()
        }

        FirebaseAnalytics.getInstance(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.widget_configure, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The action-bar up button behaves like back.
        return if (itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
