/*
 * Test helpers for the widget tests. ShadowWorkCapture replaces the job scheduler and records each
 * work intent that JobIntentService.enqueueWork passes to it. runAll then replays those intents by
 * calling each service's onHandleWork directly on the test thread. The recorded list is static and
 * shared by every test, so a test has to clear it before it starts. reminder builds Bzzz entries
 * due a given number of minutes from now, and waitFor polls the main looper until a condition
 * holds.
 */
package com.cytatro.ux.widget

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Looper
import com.cytatro.io.model.Bzzz
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.util.Calendar

/** Keeps the work that JobIntentService.enqueueWork hands to the job scheduler, which drops it. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class ShadowWorkCapture : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // The intent is recorded before the call is passed on, so the scheduler's own bookkeeping
        // still runs.
        works.add(work.intent)
        return super.enqueue(job, work)
    }

    companion object {
        val works = ArrayList<Intent>()

        /** Runs the enqueued work as the job would: onHandleWork of each service, in order. */
        fun runAll() {
            shadowOf(Looper.getMainLooper()).idle()
            // Work enqueued while earlier work is handled is appended to the list and runs in the
            // same call, because the loop checks the list again until it is empty.
            while (works.isNotEmpty()) {
                val work = works.removeAt(0)
                // The class comes from the intent's component; an intent with no component fails
                // the !! here.
                val cls = Class.forName(work.component!!.className).asSubclass(Service::class.java)
                val service = Robolectric.buildService(cls).create().get()
                // getDeclaredMethod finds only a method the class declares itself, so each service
                // must override onHandleWork; making it accessible allows a protected override to
                // be called.
                val method = cls.getDeclaredMethod("onHandleWork", Intent::class.java)
                method.isAccessible = true
                method.invoke(service, work)
            }
        }
    }
}

/**
 * The due time is now plus minutesFromNow, so 60 gives a reminder due one hour from now.
 */
fun reminder(description: String, minutesFromNow: Int, status: String = "NEW", color: String = "0") = Bzzz().apply {
    this.description = description
    this.status = status
    colorId = color
    dateBzzz = Calendar.getInstance().apply { add(Calendar.MINUTE, minutesFromNow) }
}

/** Lets background work post its results to the main thread. */
fun waitFor(condition: () -> Boolean) {
    // 300 rounds with 10 ms sleeps give roughly three seconds, plus the time spent idling, before
    // the AssertionError is thrown.
    for (i in 0 until 300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}
