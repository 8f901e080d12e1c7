/*
 * Launches the app as a user would, on the Robolectric device harness, and records what its first
 * screen shows. The activity is taken from the package manager's launch intent, so it is whichever
 * one the manifest declares as the launcher. The run waits until rlUrls is absent or not visible.
 * It then walks the view tree to print the visible texts, draws the decor view into a bitmap and
 * saves that as a PNG.
 */
package ru.eldario.onlinerussia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: starts the backend stand-in and the manifest's launcher
 * activity on the device harness, prints the texts the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        Device.boot()
        val launcher = Device.app.packageManager.getLaunchIntentForPackage(Device.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher)
            .setup().get()
        // The safe call counts a missing rlUrls view as done, the same as a hidden one.
        Device.runUntil { activity.findViewById<View>(R.id.rlUrls)?.visibility != View.VISIBLE }
        val screen = activity.window.decorView
        println("Screen of ${activity.javaClass.simpleName} (backend stand-in on port ${Device.backend.port}):")
        shownTexts(screen).forEach { println("  $it") }
        // The bitmap gets real pixels because the class runs in native graphics mode.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The directory comes from the target.dir system property and defaults to target, relative
        // to the working directory.
        val png = File(System.getProperty("target.dir", "target"), "screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }

    /**
     * The walk is depth-first in child order. A view that is not visible drops its whole subtree,
     * blank texts are left out, and views that are neither text nor groups yield nothing.
     */
    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
