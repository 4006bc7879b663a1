/*
 * Builds the launcher activity under Robolectric with native graphics and lets its delayed
 * start-up work run. It then draws the decor view into a bitmap and prints the visible views. The
 * package is signed first. The activity class is loaded by name from the launch intent's
 * component, so the run follows whichever activity the manifest marks as launcher. show walks the
 * view tree depth first and prints only visible views that have a resource entry name or non-empty
 * text, indented two spaces per level.
 */
package com.cytatro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cytatro.service.AlarmTestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/**
 * The app's start: opens the launcher activity that the manifest names, lets the main looper run,
 * saves the window as target/main-screen.png and prints what it shows.
 * Run with: mvn test -Dtest=StartMain
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // an installed app is signed; the host's package has no signature of its own
        AlarmTestSupport.signApp()
        // getLaunchIntentForPackage gives null when no launcher activity is declared, so the !!
        // stops the run there.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        // The main looper is paused, so idleFor moves its clock on two seconds and runs every post
        // due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        // The parent is "target"; creating it lets the stream open when that folder doesn't exist
        // yet.
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${screen.name} started, ${window.width}x${window.height} window saved to $png")
        show(window, 0)
        // Only a dialog that is still showing is reported.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog over it: \"${shadowOf(it).title}\"")
        }
    }

    private fun show(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        // View.NO_ID is -1 and needs no lookup; an id missing from the resources throws and falls
        // back to an empty name.
        val id = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        if (id.isNotEmpty() || text != null) println("  ".repeat(depth) + view.javaClass.simpleName + " " + id + (text?.let { " \"$it\"" } ?: ""))
        // Hidden views return early above, so their whole subtree is skipped.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), depth + 1)
    }
}
