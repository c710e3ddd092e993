package com.dorririx.zmonitor2

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.dorririx.zmonitor2.activity.MainActivity
import com.dorririx.zmonitor2.util.Global
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/** Test helper: reads and clicks what a Compose activity shows, as a person would. */
object ComposeScreen {
    /** Gives the device a network with internet access, as a monitor on the kitchen LAN has. */
    fun online(context: Context) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Starts the app as a user does: permissions granted, on a network, from the launcher activity. */
    fun launchMain(context: Context, seconds: Int = 1): MainActivity {
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_NETWORK_STATE)
        online(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settleUntil { Global.pedidos.isNotEmpty() }
        settle(seconds)
        return activity
    }

    /** Lets the main looper and background work run for [seconds] of clock time. */
    fun settle(seconds: Int = 3) = repeat(seconds * 4) {
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        Thread.sleep(100)
    }

    /** Settles a quarter second at a time until [done] holds (at most [seconds] of clock time). */
    fun settleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        repeat(seconds * 4) {
            if (done()) return true
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS); Thread.sleep(100)
        }
        return done()
    }

    private fun roots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(activity: Activity): List<SemanticsNode> =
        roots(activity.window.decorView).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text and content description on the screen, top to bottom. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() }

    /** Clicks the first clickable node that shows [text] itself or in a child. */
    fun click(activity: Activity, text: String) {
        val node = nodes(activity).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (n.texts().contains(text) || n.children.any { it.texts().contains(text) })
        }
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle(1)
    }
}
