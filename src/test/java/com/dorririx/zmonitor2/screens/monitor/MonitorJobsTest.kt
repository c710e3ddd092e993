/*
 * Runs the monitor's jobs against the demo repository through the live screen. Changes are made
 * directly in repo, as another terminal would make them, or through card buttons and key presses.
 * Each test then waits with until() for the polled Global.pedidos, the grid's cards, the
 * repository's line statuses, toasts, alert dialogs, started intents or media players to reflect
 * them. Printer tests point the TCP printer at a local port on which nothing listens, and one test
 * later opens a NetworkPrinter on that port to capture the retried job. Orders are keyed by number
 * and centre (impressora), since one number can appear once per centre.
 */
package com.dorririx.zmonitor2.screens.monitor

import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.view.KeyEvent
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.activity.MainActivity
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.screens.monitor.components.orderTypeKey
import com.dorririx.zmonitor2.screens.orderDetail.OrderDetailActivity
import com.dorririx.zmonitor2.util.Global
import escpos.NetworkPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class MonitorJobsTest : MonitorTest() {

    /**
     * One flow covers a line starting, the order being served and leaving, and the order being
     * recovered. After that, the Delivery chip limits the grid to delivery orders, and losing the
     * network turns the LED to OFFLINE while the cards stay.
     */
    @Test
    fun liveOrdersArriveChangeLeaveAndFilterByType() {
        launch()
        assertTrue(texts().containsAll(listOf("ONLINE", string(R.string.monitorDemoWatermark))))
        val first = Global.pedidos.first()
        assertTrue(first.numero in cardsShown())
        // "Automático" columns: four cards a row.
        assertEquals(4, 1280 / card(first.numero).boundsInRoot.width.toInt())
        // Another terminal starts a line and then serves the order: the polls show both.
        val line = first.pedidosext.first()
        // Changes the repository behind the screen; only the monitor's polling can bring the
        // change onto the card.
        repo.setLinhaIniciada(stored(line))
        // Reads the line from the latest polled copy of the order, not from the stale first
        // object.
        assertTrue(until { Global.pedidos.first { it.numero == first.numero }.pedidosext.first { it.id == line.id }.status == OrderStatus.STARTED_TIMER })
        repo.setPedidoPronto(first.numero, 0)
        // Served, the order must be gone both from the polled list and from the grid.
        assertTrue(until { Global.pedidos.none { it.numero == first.numero } && first.numero !in cardsShown() })
        // Another terminal brings it back: the polls show it anew.
        repo.recuperarPedido(first.numero, 0)
        assertTrue(until { first.numero in cardsShown() })
        // The type chips filter the grid.
        val delivery = Global.pedidos.filter { orderTypeKey(it) == "delivery" }.map { it.numero }.toSet()
        click("Delivery")
        // At least one card remains, and every shown number is a delivery order.
        assertTrue(cardsShown().isNotEmpty() && delivery.containsAll(cardsShown()))
        // Off the network the LED turns red and the orders stay.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network an empty capability set, so it no longer counts as connected.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertTrue(until { "OFFLINE" in texts() } && cardsShown().isNotEmpty())
    }

    @Test
    fun aFreshDemoGetsItsIncomingOrdersByItself() {
        // Sort order 1 puts the highest numbers first, and the deliveries are not moved above
        // them. The demo's incoming orders, numbered 2001 to 2030, can therefore show among the
        // cards once they arrive.
        prefs.set(Prefs.sortOrder, 1); prefs.set(Prefs.showDeliveryOnTop, false)
        launch()
        assertTrue(until { cardsShown().any { it in 2001..2030 } })
    }

    @Test
    fun staggeredGridShowsTheChosenColumnsAndSortOrder() {
        // pedOrder 2 chooses the staggered grid, with three columns, highest numbers first, and no
        // delivery-on-top reordering.
        prefs.set(Prefs.pedOrder, 2); prefs.set(Prefs.numCols, 3); prefs.set(Prefs.sortOrder, 1); prefs.set(Prefs.showDeliveryOnTop, false)
        launch()
        val shown = cardsShown()
        assertEquals(Global.pedidos.maxOf { it.numero }, shown.first())
        // distinct() drops repeats, because one order number can show as several cards, one per
        // centre.
        assertEquals(shown.distinct().sortedDescending(), shown.distinct())
        // On the 1280-wide screen, three columns make each card a third of the width.
        assertEquals(3, 1280 / card(shown.first()).boundsInRoot.width.toInt())
    }

    @Test
    fun restartAsksAndRebirthsMainActivity() {
        // With clearing disallowed, the Clear action is hidden. Restart is reached from the ONLINE
        // indicator instead.
        prefs.set(Prefs.allowClear, false)
        launch()
        assertFalse(string(R.string.ClearRequests) in texts())
        click("ONLINE")
        click(string(R.string.pref_restartAppBtn))
        // The restart intent must resolve inside the app. Its extra carries exactly one intent,
        // and that intent starts MainActivity.
        val rebirth = shadowOf(activity).nextStartedActivity
        assertNotNull(app.packageManager.resolveActivity(rebirth, 0))
        val next = rebirth.getParcelableArrayListExtra("phoenix_restart_intents", Intent::class.java)!!.single()
        assertEquals(MainActivity::class.java.name, next.component?.className)
    }

    /**
     * Clear asks for confirmation first. After OK, none of the numbers that were on the monitor
     * remain.
     */
    @Test
    fun clearAsksThenEmptiesTheMonitor() {
        launch()
        val before = Global.pedidos.map { it.numero }.toSet()
        click(string(R.string.ClearRequests))
        assertTrue(string(R.string.ClearRequestsConfirm) in texts())
        click(string(R.string.ok))
        assertTrue(until { Global.pedidos.none { it.numero in before } })
    }

    /**
     * The card's ready button removes the order for its centre from the monitor. In the
     * repository, none of that centre's lines is left in progress or timing.
     */
    @Test
    fun readyFromACardServesTheOrder() {
        prefs.set(Prefs.showPedidoOptions, true)
        launch()
        val order = Global.pedidos.first()
        click(string(R.string.ServiceReady), card(order.numero))
        assertTrue(until { Global.pedidos.none { it.numero == order.numero && it.impressora == order.impressora } })
        assertTrue(repo.getExtsFromNumero(order.numero).filter { it.impressora == order.impressora }
            .none { it.status == OrderStatus.IN_PROGRESS || it.status == OrderStatus.STARTED_TIMER })
    }

    /**
     * With table grouping and table group actions on, ready on one card of table 12 seat 1 serves
     * both of the demo's orders there, 101 and 104. Seat 2 of the same table stays.
     */
    @Test
    fun readyOnATableGroupServesTheWholeTableInTheVerticalFlow() {
        prefs.set(Prefs.showPedidoOptions, true); prefs.set(Prefs.groupBy, 1); prefs.set(Prefs.tableGroupActions, true)
        prefs.set(Prefs.pedOrder, 1)
        launch()
        val table = Global.pedidos.filter { it.mesa == 12 && it.lugar == 1 }
        assertTrue(table.map { it.numero }.toSet() == setOf(101, 104))
        click(string(R.string.ServiceReady), card(101))
        assertTrue(until { Global.pedidos.none { it.mesa == 12 && it.lugar == 1 } })
        assertTrue(Global.pedidos.any { it.mesa == 12 && it.lugar == 2 })
    }

    @Test
    fun takeAwayDeliveryWaitsForReadyLinesUnlessAllowed() {
        // With delivery without ready lines disabled, the deliver button on an order that still
        // has an in-progress line is refused with a toast. The order stays.
        prefs.set(Prefs.takeAway, true); prefs.set(Prefs.showPedidoOptions, true); prefs.set(Prefs.enableDeliverWithoutReady, false)
        launch()
        val order = Global.pedidos.first()
        assertTrue(order.pedidosext.any { it.status == OrderStatus.IN_PROGRESS })
        click(string(R.string.btnPedDelivered), card(order.numero))
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "Linhas do pedido ainda não estão prontas." })
        assertTrue(Global.pedidos.any { it.numero == order.numero })
    }

    @Test
    fun autoPrintInTakeAwayShowsThePrinterErrorWhenNoPrinterAnswers() {
        // Binds a free local port and closes it at once, so printing to it fails at connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        prefs.set(Prefs.takeAway, true); prefs.set(Prefs.enableAutoPrint, true)
        prefs.set(Prefs.printEnable, true); prefs.set(Prefs.printDeviceType, "2"); prefs.set(Prefs.tcpPrintDevice, "127.0.0.1:$closedPort")
        // A take-away order whose kitchen lines are all ready is due for delivery.
        repo.connect(app)
        // Before launch, every line of the first take-away order is checked and set ready. The
        // order is then due for delivery as soon as the monitor starts, and auto print tries to
        // print it.
        val order = repo.getPedidosTakeAway(usePrinters = false, groupByMesa = false).first()
        order.pedidosext.forEach { it.isChecked = true }
        repo.setLinhaPronta(order.pedidosext)
        launch()
        // Waits for the alert dialog that names the printer error.
        assertTrue(until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == string(R.string.PrinterErrorTitle) })
    }

    /**
     * Starting a line and then marking it through its timer change only that line: first to
     * STARTED_TIMER, then to READY. The statuses of every other line in the order stay as they
     * were.
     */
    @Test
    fun startProductionAndTheLineTimerMarkOnlyTheirLine() {
        prefs.set(Prefs.lineTimer, true); prefs.set(Prefs.initLine, true)
        launch()
        // Looks among the first eight orders for one whose first line is still in progress and is
        // not informative. Only such a line can be started.
        val order = Global.pedidos.take(8).first { it.pedidosext.first().let { l -> l.status == OrderStatus.IN_PROGRESS && l.tipoCentro != TipoCentro.INFORMATIVO } }
        val line = order.pedidosext.first()
        // Re-reads the repository on each call, so each check sees the latest statuses.
        val statuses = { repo.getExtsFromNumero(order.numero).associate { it.id to it.status } }
        val before = statuses()
        click("\u25B6 ", card(order.numero))
        assertTrue(until { statuses()[line.id] == OrderStatus.STARTED_TIMER })
        // Clicks the first node in the card with a text beginning with "[". That press turns the
        // started line ready.
        assertTrue(clickFirst(card(order.numero)) { n -> n.texts().any { it.startsWith("[") } })
        assertTrue(until { statuses()[line.id] == OrderStatus.READY })
        // Removing the line's key from both maps compares every other line's status before and
        // after.
        assertEquals(before - line.id, statuses() - line.id)
    }

    @Test
    fun cancelFromACardAndFromTheKeyboardWithTheArmedDelete() {
        // With line transfer disallowed, the card offers no transfer button. Cancel from the card
        // then removes the order for its centre, and the keyboard cancels the next one.
        prefs.set(Prefs.showPedidoOptions, true); prefs.set(Prefs.keyboardNavigation, true); prefs.set(Prefs.allowTransferLine, false)
        launch()
        val first = Global.pedidos.first()
        assertTrue(string(R.string.titleTransferir) !in card(first.numero).all().flatMap { it.texts() })
        click(string(R.string.cancel), card(first.numero))
        val gone = { p: Pedido -> Global.pedidos.none { it.numero == p.numero && it.impressora == p.impressora } }
        assertTrue(until { gone(first) })
        // Every line of that centre ends as CANCELLED_MON, except informative lines, which keep
        // their status.
        assertTrue(repo.getExtsFromNumero(first.numero).filter { it.impressora == first.impressora }.all { it.status == OrderStatus.CANCELLED_MON || it.tipoCentro == TipoCentro.INFORMATIVO })
        // Keyboard: an arrow focuses the first card; DEL arms, a second DEL cancels.
        val next = Global.pedidos.first()
        key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_LEFT)
        // The first DEL only arms the delete. After two more frames the order must still be there.
        key(KeyEvent.KEYCODE_FORWARD_DEL)
        ComposeScreen.settle(2)
        assertFalse(gone(next))
        // A second DEL within the three-second window cancels the armed order.
        key(KeyEvent.KEYCODE_FORWARD_DEL)
        assertTrue(until { gone(next) })
    }

    /**
     * The transfer dialog lists every other centre but not the order's own. Picking one moves each
     * of the order's lines, by id, to that centre in the repository.
     */
    @Test
    fun transferMovesTheOrderToTheChosenCentre() {
        prefs.set(Prefs.showPedidoOptions, true)
        launch()
        val order = Global.pedidos.first()
        click(string(R.string.titleTransferir), card(order.numero))
        val others = Global.AllCentros.filter { it.codigo != order.impressora }
        val origin = Global.AllCentros.first { it.codigo == order.impressora }
        assertTrue(dialogTexts().containsAll(others.map { it.descricao }) && origin.descricao !in dialogTexts())
        val dest = others.first()
        click(dest.descricao!!)
        val ids = order.pedidosext.map { it.id }.toSet()
        assertTrue(until { repo.getExtsFromNumero(order.numero).filter { it.id in ids }.all { it.impressora == dest.codigo } })
    }

    @Test
    fun transferTryAgainAfterAPrinterErrorReprintsTheTransfer() {
        // Nothing listens on this port yet, so the first print of the transfer fails and shows the
        // printer error dialog.
        val port = ServerSocket(0).use { it.localPort }
        prefs.set(Prefs.showPedidoOptions, true); prefs.set(Prefs.printEnable, true)
        prefs.set(Prefs.printDeviceType, "2"); prefs.set(Prefs.tcpPrintDevice, "127.0.0.1:$port")
        launch()
        val order = Global.pedidos.first()
        val statuses = { repo.getExtsFromNumero(order.numero).associate { it.id to it.status } }
        val before = statuses()
        click(string(R.string.titleTransferir), card(order.numero))
        click(Global.AllCentros.first { it.codigo != order.impressora }.descricao!!)
        assertTrue(until { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == string(R.string.PrinterErrorTitle) } == true })
        // Starts a NetworkPrinter on the same port inside use(), so it listens only while the
        // retry runs and is closed afterwards.
        NetworkPrinter(port, null).use { printer ->
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            assertTrue(until { printer.jobs().isNotEmpty() })
            // The captured job is the transfer slip, with its "## TRANSFERIDO ##" mark.
            assertTrue(NetworkPrinter.text(printer.jobs()[0]).contains("## TRANSFERIDO ##"))
        }
        // A print failure and its retry leave every line status of the order unchanged.
        assertEquals(before, statuses())
    }

    @Test
    fun keyboardMovesOpensDetailConfirmsAndTransfers() {
        prefs.set(Prefs.keyboardNavigation, true)
        launch()
        val second = Global.pedidos[1]
        // The first RIGHT focuses the first card and the second moves to the next, so focus rests
        // on Global.pedidos[1]. TAB, the default detail key, then opens that order's detail.
        key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_TAB)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, detail.component?.className)
        // The detail intent carries the focused order's number under "pedidonum".
        assertEquals(second.numero, detail.getIntExtra("pedidonum", 0))
        // ENTER confirms the focused order, which then leaves the monitor for its centre.
        key(KeyEvent.KEYCODE_ENTER)
        assertTrue(until { Global.pedidos.none { it.numero == second.numero && it.impressora == second.impressora } })
        // SPACE opens the transfer dialog for the focused card.
        key(KeyEvent.KEYCODE_SPACE)
        assertTrue(string(R.string.titleTransferir) in dialogTexts())
    }

    /**
     * Each kind of change made in the repository — a line started, a line ready, a line delivered,
     * an order cancelled — plays the sound set for that kind. The new-order sound, which is turned
     * off, never gets a player.
     */
    @Test
    fun eachChangeKindPlaysItsOwnRingtone() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Gives streams 0 to 5 a nonzero volume, so no alert stream is silent.
        for (stream in 0..5) audio.setStreamVolume(stream, 5, 0)
        // Supplies default media info for every source, so the shadow players accept the content
        // URIs given to them.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // Records every player created from here on. The list is copy-on-write because players can
        // be created off the test thread.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val sounds = mapOf(Prefs.beepNewOrderSound to "new", Prefs.beepReadySound to "ready", Prefs.beepDeliveredSound to "delivered",
            Prefs.beepCancelledSound to "cancelled", Prefs.beepOtherSound to "other")
        sounds.forEach { (pref, kind) -> prefs.set(pref, "content://sounds/$kind") }
        // New orders stay silent, so the demo's incoming ones don't drown the other kinds.
        prefs.set(Prefs.beepNewOrder, false)
        launch()
        // A kind counts as played when a player for its URI exists and has moved past PREPARED,
        // not merely been prepared.
        val played = { kind: String -> players.any { it.sourceUri.toString() == "content://sounds/$kind" && it.state != ShadowMediaPlayer.State.PREPARED } }
        // Needs an order with at least two in-progress, non-informative lines, so one can be
        // started and another served, each making its own change.
        val order = Global.pedidos.first { p -> p.pedidosext.count { it.status == OrderStatus.IN_PROGRESS && it.tipoCentro != TipoCentro.INFORMATIVO } >= 2 }
        val (started, served) = order.pedidosext.filter { it.status == OrderStatus.IN_PROGRESS && it.tipoCentro != TipoCentro.INFORMATIVO }
        repo.setLinhaIniciada(stored(started))
        assertTrue(until { played("other") })
        repo.setLinhaPronta(stored(served))
        assertTrue(until { played("ready") })
        repo.setLinhaEntregueTakeAway(stored(served), OrderStatus.DELIVERED)
        assertTrue(until { played("delivered") })
        val other = Global.pedidos.first { it.numero != order.numero }
        // Cancels a different order, so the cancellation cannot be mistaken for a change to the
        // order already served.
        repo.cancelPedido(other.numero, other.impressora)
        assertTrue(until { played("cancelled") })
        assertFalse(players.any { it.sourceUri.toString() == "content://sounds/new" })
    }
}
