/*
 * Shows a three-slide intro about sync, then hands off to SyncAuthActivity. If AccountUtils
 * reports that an account already exists, it opens MainActivity, finishes itself and shows an
 * error toast instead. All slides share one background and text color, and the skip button is
 * hidden, so done is the way onward.
 */
package com.cytatro.ux.sync

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.date.AccountUtils
import com.cytatro.pro.R
import com.cytatro.ux.MainActivity
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.google.firebase.analytics.FirebaseAnalytics

class SyncPreviewActivity : AppIntro() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val accountUtils = AccountUtils(this)
        // finish() only schedules the close, so the slide setup below still runs in this onCreate.
        if (accountUtils.hasAccount()) {
            MainActivity.start(this)
            finish()
            Toast.makeText(applicationContext, R.string.error_account_is_already_added, Toast.LENGTH_LONG).show()
        }

        // Each slide has an empty description and uses the light background, with the primary text
        // color for both title and description.
        addSlide(AppIntroFragment.newInstance(getString(R.string.benefits_of_sync_1), "", R.drawable.benefits_of_sync_1, resources.getColor(R.color.background_main_light), resources.getColor(R.color.text_primary_light), resources.getColor(R.color.text_primary_light)))
        addSlide(AppIntroFragment.newInstance(getString(R.string.benefits_of_sync_2), "", R.drawable.benefits_of_sync_2, resources.getColor(R.color.background_main_light), resources.getColor(R.color.text_primary_light), resources.getColor(R.color.text_primary_light )))
        addSlide(AppIntroFragment.newInstance(getString(R.string.benefits_of_sync_3), "", R.drawable.benefits_of_sync_3, resources.getColor(R.color.background_main_light), resources.getColor(R.color.text_primary_light), resources.getColor(R.color.text_primary_light )))

        setColorDoneText(resources.getColor(R.color.text_primary_light))
        setColorSkipButton(resources.getColor(R.color.text_primary_light))

        setIndicatorColor(resources.getColor(R.color.red_700), resources.getColor(R.color.text_secondary_light))
        setImageNextButton(resources.getDrawable(R.drawable.ic_ab_next_light))

        // Done is relabeled as the enable-sync action, and with skip hidden it is the only way
        // forward from the last slide.
        setDoneText(getString(R.string.enable_sync))
        showSkipButton(false)

        FirebaseAnalytics.getInstance(this)

    }

    /**
     * Both handlers open SyncAuthActivity and finish this one, so back from that screen does not
     * return to the intro.
     */
    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment)
        startActivity(Intent(this, SyncAuthActivity::class.java))
        finish()
    }

    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment)
        startActivity(Intent(this, SyncAuthActivity::class.java))
        finish()
    }

}
