package com.dorririx.zmonitor2.screens.customerOrder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.RingtoneManager
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CustomerOrdersTest : AppTest() {
    @Test
    fun explore() {
        ShadowMediaPlayer.setCreateListener { p, s -> println("MEDIAPLAYER created $p") }
        val r = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        println("RINGTONE $r")
        try { r?.play(); println("PLAYING ${r?.isPlaying}") } catch (e: Throwable) { println("PLAYFAIL $e") }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.set(Prefs.takeAway, true)
        prefs.edit().putString("prefClientClockSize", "40").putString("footerLabel", "Bom apetite").putString("footerMessage", "Obrigado").putBoolean("prefClientNumberFrame", true).commit()
        val main = ComposeScreen.launchMain(app)
        val intent = shadowOf(main).nextStartedActivity
        val board = Robolectric.buildActivity(CustomerOrdersActivity::class.java, intent).setup().get()
        ComposeScreen.settle(3)
        println("TEXTS: " + ComposeScreen.texts(board))
        val view = board.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("/tmp/issue8-board.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
