package com.cytatro.service

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import app.provider.BzzzContract
import com.cytatro.io.model.Bzzz
import com.cytatro.ux.MainActivatedActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

/** Runs the app's alarm path under Robolectric: broadcasts reach the manifest's receivers, and the IntentServices they start run. */
object AlarmTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    fun bzzz(desc: String, minutesFromNow: Int, alarm: String = "ONCE") = Bzzz().apply {
        description = desc
        this.alarm = alarm
        dateBzzz = Calendar.getInstance().apply { add(Calendar.MINUTE, minutesFromNow); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    }

    /** Saves without rescheduling and returns the rows as read back. */
    fun save(vararg bzzzs: Bzzz): List<Bzzz> {
        LocalService.updateBzzzs(app, null, -1, bzzzs.toList(), false)
        return rows()
    }

    /** Gives the installed package a signature, which the app's start-up reads. */
    fun signApp() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
    }

    fun rows(): List<Bzzz> = app.contentResolver.query(BzzzContract.bzzzUri, null, null, null, "_id")!!.use { c ->
        generateSequence { if (c.moveToNext()) Bzzz(c) else null }.toList()
    }

    /** Lets the app run until nothing is left; returns the other services it started (PlaybackService). */
    fun drain(): List<Intent> {
        val started = ArrayList<Intent>()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService ?: return started
            when (intent.component?.className) {
                AlarmService::class.java.name -> Robolectric.buildService(AlarmService::class.java, intent).create().get().onHandleIntent(intent)
                ArchiveService::class.java.name -> Robolectric.buildService(ArchiveService::class.java, intent).create().get().onHandleIntent(intent)
                AlarmInAdvanceService::class.java.name -> Robolectric.buildService(AlarmInAdvanceService::class.java, intent).create().get().onHandleIntent(intent)
                else -> started.add(intent)
            }
        }
    }

    /** Lets the ringing screen's view model finish its background work and hand the results on. */
    fun settle(activity: MainActivatedActivity) {
        activity.getViewModel().executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
}
