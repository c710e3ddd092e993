package com.dorririx.zmonitor2.screens.orderDetail

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Tests that start from the monitor, each on freshly seeded demo orders (AppTest reseeds them). */
@Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
abstract class MonitorAppTest : AppTest() {
    lateinit var main: MainActivity

    fun s(id: Int) = app.getString(id)

    fun <T : Activity> open(cls: Class<T>, intent: Intent?): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the monitor as a user does and waits for its cards. */
    fun launchMain(): MainActivity {
        main = ComposeScreen.launchMain(app)
        ComposeScreen.settleUntil { ComposeScreen.texts(main).any { it.startsWith("#") } }
        return main
    }

    /** Scrolls the monitor's grid down until [text] shows, at most 40 steps. */
    fun scrollTo(text: String): Boolean {
        var scrolls = 0
        while (text !in ComposeScreen.texts(main) && scrolls++ < 40) {
            ComposeScreen.nodes(main).first { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
                .config[SemanticsActions.ScrollBy].action?.invoke(0f, 300f)
            ComposeScreen.settle(1)
        }
        return text in ComposeScreen.texts(main)
    }
}
