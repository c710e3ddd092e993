package com.dorririx.zmonitor2

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorririx.zmonitor2.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test suite): builds the manifest's ZMonitor,
 * launches the launcher activity with its permissions granted, lets it settle, prints what the
 * screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher activity is the one ComposeScreen.launchMain starts.
        check(app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className == MainActivity::class.java.name)
        val activity = ComposeScreen.launchMain(app, seconds = 8)
        println("=== ${app.javaClass.simpleName} / ${activity.javaClass.simpleName} ===")
        ComposeScreen.texts(activity).forEach { println(it) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty("start.png", "target/start.png")).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
