package com.cytatro.ux

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.app.util.Resource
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
        animation.setComposition(LottieCompositionFactory.fromJsonStringSync(
                """{"v":"5.5.2","fr":30,"ip":0,"op":60,"w":10,"h":10,"layers":[]}""", null).value!!)
        waitFor { animation.frame > 0 }

        activity.getViewModel().mutablePassPreview.value = Resource(Unit)
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(BZDetailsActivity::class.java.name, editor.component!!.className)
        assertTrue(editor.getBooleanExtra("extra_start_send", false))
        assertTrue(activity.isFinishing)
    }
}
