/*
 * Drives the send-reminder preview screen under Robolectric. It builds the activity and waits
 * until its Lottie animation has been seen running. It then checks that the first button carries
 * the send-reminder label, and that clicking it starts BZDetailsActivity with extra_start_send set
 * and finishes the preview.
 */
package com.cytatro.ux

import android.widget.Button
import com.airbnb.lottie.LottieAnimationView
import com.cytatro.pro.R
import com.cytatro.ux.sync.SendReminderPreviewActivity
import com.cytatro.ux.widget.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendReminderPreviewActivityTest {

    @Test
    fun playsThePreviewThenOpensTheEditorToSend() {
        val activity = Robolectric.buildActivity(SendReminderPreviewActivity::class.java).setup().get()
        val animation = activity.findViewById<LottieAnimationView>(R.id.animationView)
        // the looper runs the whole animation at once, so it is seen playing from its own frames
        var played = false
        // The flag only turns from false to true, so the frames that follow the end of the
        // animation cannot clear it. waitFor can therefore still see it once playback is over.
        animation.addAnimatorUpdateListener { played = played || animation.isAnimating }
        waitFor { played }

        val button = activity.findViewById<Button>(R.id.btn1)
        assertEquals(activity.getString(R.string.send_reminder), button.text.toString())
        button.performClick()
        // nextStartedActivity pops the intent the click queued. It is null if the button started
        // nothing, and the !! below would then fail.
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(BZDetailsActivity::class.java.name, editor.component!!.className)
        assertTrue(editor.getBooleanExtra("extra_start_send", false))
        assertTrue(activity.isFinishing)
    }
}
