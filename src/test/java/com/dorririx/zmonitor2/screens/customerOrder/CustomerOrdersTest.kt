/*
 * Extends MonitorTest to open CustomerOrdersActivity from a monitor in take-away mode, then reads
 * the board through Compose test tags: the in-progress and ready grids, the clock, the footer and
 * the delivery timer. Kitchen changes go through the repository, and the board must follow them
 * within until's wait. The board's controller stays in a field so closeBoard can tear it down
 * after each test, unless the test already did.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import android.app.ActivityManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.screens.monitor.MonitorTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/** The take-away board's jobs, opened from the monitor in take-away mode on the demo orders. */
class CustomerOrdersTest : MonitorTest() {
    /**
     * Set only in openBoard, so closeBoard checks that it is initialised first.
     */
    private lateinit var board: ActivityController<CustomerOrdersActivity>

    @After
    fun closeBoard() {
        if (!::board.isInitialized) return
        // Ends the board's polling and its composition (the pulsing ready number would keep frames coming).
        if (!board.get().isDestroyed) board.pause().stop().destroy()
    }

    /** Starts the monitor in take-away mode with [settings] and opens the board it starts (else the user opens it). */
    private fun openBoard(vararg settings: Pair<String, Any>): CustomerOrdersActivity {
        // All settings go in one commit with take-away on: booleans stay booleans, and anything
        // else, numbers included, is stored as a string.
        val edit = prefs.edit().putBoolean(Prefs.takeAway.key, true)
        settings.forEach { (k, v) -> if (v is Boolean) edit.putBoolean(k, v) else edit.putString(k, v.toString()) }
        edit.commit()
        launch()
        // When the monitor launches the board itself, its started intent is used; otherwise
        // nothing may have started yet, and the ClientMonitor button starts it.
        if (!prefs[Prefs.launchClientScreen]) {
            assertNull(shadowOf(activity).nextStartedActivity)
            click(string(R.string.ClientMonitor))
        }
        board = Robolectric.buildActivity(CustomerOrdersActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // Setup fails unless the ready grid shows something, so each test begins with the first
        // list loaded.
        check(until { column(READY).isNotEmpty() })
        return board.get()
    }

    private fun tagged(tag: String): List<SemanticsNode> = ComposeScreen.nodes(board.get()).filter { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** The texts shown in the grid tagged [tag]. */
    private fun column(tag: String): List<String> = tagged(tag).flatMap { it.all() }.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    @Test
    fun boardShowsOrdersAndFollowsTheKitchen() {
        openBoard("prefClientClockSize" to 40, "footerLabel" to "Bom apetite", "footerMessage" to "Obrigado", Prefs.clientNumberFrame.key to true)
        assertTrue(column(IN_PROGRESS).containsAll(listOf("101", "102", "9004")))
        assertTrue(column(READY).containsAll(listOf("103", "106", "306", "611")))
        val clock = tagged("ScreenCustomerOrders_Clock").single().config[SemanticsProperties.Text].single().text
        assertTrue(clock, clock.matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(ComposeScreen.texts(board.get()).containsAll(listOf("Bom apetite", "Obrigado")))
        assertTrue(tagged("ScreenCustomerOrders_FooterImage").isNotEmpty() && tagged("ScreenCustomerOrders_OrderFrame").isNotEmpty())

        // Ready moves 101 from one grid to the other; delivered take-away removes it from both.
        repo.setPedidoPronto(101, 0)
        assertTrue(until { "101" in column(READY) && "101" !in column(IN_PROGRESS) })
        repo.setPedidoEntregueTakeAway(101, 0)
        assertTrue(until { "101" !in column(READY) + column(IN_PROGRESS) })
    }

    @Test
    fun newlyReadyOrderSoundsTheAlertOnce() {
        var plays = 0
        val players = mutableListOf<MediaPlayer>()
        // Each player gets a 3000 ms clip whose event at 1 ms counts a play, and each created
        // player is kept so the test can find it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0).apply { scheduleEventAtOffset(1) { _, _ -> plays++ } } }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // The monitor's own beeps off: only the board sounds here.
        listOf(Prefs.beepNewOrder, Prefs.beepReady, Prefs.beepDelivered, Prefs.beepCancelled, Prefs.beepOther).forEach { prefs.set(it, false) }
        openBoard()
        // The first list's ready orders sound once, and later polls don't sound again.
        assertTrue(until { plays > 0 })
        ComposeScreen.settle(13)
        assertEquals(1, plays)

        repo.setPedidoPronto(101, 0)
        assertTrue(until { plays > 1 })
        ComposeScreen.settle(1)
        // A single player serves both alerts and is still playing when the board is destroyed.
        assertEquals(2, plays)
        assertTrue(players.single().isPlaying)
        // Leaving the board stops the sound still playing.
        board.pause().stop().destroy()
        assertFalse(shadowOf(players.single()).state == ShadowMediaPlayer.State.STARTED)
    }

    @Test
    fun readyOrdersCountDownAndLeaveWhenTheirDeliveryTimeIsUp() {
        openBoard("prefDeliverTimer" to 10, "prefClientShowDeliveryTimer" to true, "prefHideDeliverExpired" to true, Prefs.clientNumberFrame.key to true)
        // 306 turned ready 4 minutes ago; 103, 106 and 611 more than 10 minutes ago.
        assertTrue(until { column(READY).filter { it.matches(Regex("\\d+")) } == listOf("306") })
        // With a 10-minute delivery time, 306, ready 4 minutes ago, shows 10 - 4 = 6 minutes at
        // most, so 06:xx or 05:xx as it counts down.
        assertTrue(until { timer().matches(Regex("0[56]:\\d\\d")) })
        // Expired orders leave the ready grid without going back to in progress.
        assertTrue(column(IN_PROGRESS).none { it in listOf("103", "106", "611") })
    }

    @Test
    fun kioskModeLocksTheTaskUntilTheBoardCloses() {
        // No auto-launch: the user opens the board from the monitor's top bar.
        val screen = openBoard(Prefs.launchClientScreen.key to false, "prefKioskMode" to true)
        val am = screen.getSystemService(ActivityManager::class.java)!!
        // While the board is up, kiosk mode pins the task and keeps the screen on; both are undone
        // once it finishes.
        assertTrue(until { am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED })
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A long press on the in-progress header closes the board.
        tagged("ScreenCustomerOrders_InProgressHeaderBox").single().config[SemanticsActions.OnLongClick].action!!.invoke()
        assertTrue(until { screen.isFinishing })
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    /**
     * The delivery timer's single text, in the mm:ss form the test matches.
     */
    private fun timer() = tagged("ScreenCustomerOrders_DeliveryTimer").single().config[SemanticsProperties.Text].single().text

    /**
     * Test tags of the two grids that column reads.
     */
    private companion object {
        const val IN_PROGRESS = "ScreenCustomerOrders_InProgressGrid"
        const val READY = "ScreenCustomerOrders_ReadyGrid"
    }
}
