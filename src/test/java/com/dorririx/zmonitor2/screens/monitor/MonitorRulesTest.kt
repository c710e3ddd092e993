/*
 * Checks the pure rules behind the monitor jobs without a screen. Order snapshots are classified
 * into change kinds and the alert kind is chosen among them. The tests also cover sorting with
 * deliveries on top, grouping by table and seat, the keyboard controller with its gates and armed
 * delete under an injected clock, and key bindings loaded from preferences. Two tests reach
 * outside the pure rules: one applies ready status through OrderActions on the demo repository,
 * and one checks supervisor PIN matching. Orders and lines are built by two small helpers, so each
 * case differs from the base list in one field only.
 */
package com.dorririx.zmonitor2.screens.monitor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.db.ActionEnv
import com.dorririx.zmonitor2.db.DemoRepository
import com.dorririx.zmonitor2.db.OrderActions
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.OrderStatus.DELIVERED
import com.dorririx.zmonitor2.model.OrderStatus.FINISHED
import com.dorririx.zmonitor2.model.OrderStatus.IN_PROGRESS
import com.dorririx.zmonitor2.model.OrderStatus.READY
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.screens.monitor.MonitorChangeKind.CANCELLED
import com.dorririx.zmonitor2.screens.monitor.MonitorChangeKind.NEW
import com.dorririx.zmonitor2.screens.monitor.MonitorChangeKind.OTHER
import com.dorririx.zmonitor2.util.KeyBindings
import com.dorririx.zmonitor2.util.KeyPress
import com.dorririx.zmonitor2.util.KeyboardCommand
import com.dorririx.zmonitor2.util.SupervisorPin
import com.dorririx.zmonitor2.util.OrderUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/** The rules the monitor jobs rest on: change kinds, sort, table groups, keyboard gates and delete arm, bindings, ready status. */
class MonitorRulesTest : AppTest() {
    /**
     * Builds a line with the given id, consumo id (id2) and status, always under centre 1.
     */
    private fun line(id: Int, status: OrderStatus = IN_PROGRESS, id2: Int = 0) =
        Pedidoext().apply { this.id = id; this.id2 = id2; this.status = status; impressora = 1 }

    /**
     * Builds an order that holds the given lines. Table and seat default to 0 and the centre to 1.
     */
    private fun order(numero: Int, vararg lines: Pedidoext, mesa: Int = 0, lugar: Int = 0, imp: Int = 1) =
        Pedido().apply { this.numero = numero; this.mesa = mesa; this.lugar = lugar; impressora = imp; pedidosext = arrayListOf(*lines) }

    @Test
    fun eachChangeIsClassifiedByWhatHappenedToItsLines() {
        // Four base orders: order 1 with two in-progress lines, order 2 with a ready line, order 3
        // with an in-progress line, and order 4 whose line carries consumo 7.
        val before = listOf(order(1, line(11), line(12)), order(2, line(21, READY)), order(3, line(31)), order(4, line(41, id2 = 7)))
        val kinds = { after: List<Pedido> -> classifyChanges(snapshotOf(before), snapshotOf(after)) }
        val rest = before.drop(1)
        // With no previous snapshot, everything counts as new.
        assertEquals(setOf(NEW), classifyChanges(null, snapshotOf(before)))
        assertEquals(setOf(MonitorChangeKind.READY), kinds(listOf(order(1, line(11, READY), line(12))) + rest))
        assertEquals(setOf(OTHER), kinds(listOf(order(1, line(11).apply { descricao = "+ gelo" }, line(12))) + rest))
        assertEquals(setOf(CANCELLED), kinds(listOf(order(1, line(11))) + rest))
        // Order 2, whose only line was ready, leaving the monitor counts as delivered.
        assertEquals(setOf(MonitorChangeKind.DELIVERED), kinds(before - before[1]))
        // Order 3 leaving while its line was still in progress counts as cancelled.
        assertEquals(setOf(CANCELLED), kinds(before - before[2]))
        // The same consumo (ID2) under a new line id in another order is a move, not a loss.
        assertEquals(setOf(OTHER), kinds(before - before[3] + order(5, line(51, id2 = 7))))
        assertEquals(setOf(NEW), kinds(before + order(6, line(61))))
        // The alert is the first enabled kind by priority.
        assertEquals(CANCELLED, alertKind(setOf(OTHER, CANCELLED, NEW)) { it != NEW })
        // When the only kind present is disabled, there is no alert.
        assertNull(alertKind(setOf(OTHER)) { it != OTHER })
    }

    @Test
    fun sortOrderAndDeliveriesOnTop() {
        val settings = MonitorSettings(false, false, false, false, false, true, true, 1, 0, emptySet())
        val delivery = order(2).apply { Entrega = OrderUtils.dateFormat.format(Date()) }
        // Order 2 has a delivery time, so it goes first. The other two follow by number, highest
        // first, under sort order 1, giving 2, 3, 1.
        val sorted = sortOrders(listOf(order(1), delivery, order(3)), Date(), settings)
        assertEquals(listOf(2, 3, 1), sorted.map { it.numero })
        // Sort order 0 without deliveries on top sorts by number ascending, whatever the input
        // order.
        assertEquals(listOf(1, 2, 3), sortOrders(sorted, Date(), settings.copy(sortOrder = 0, showDeliveryOnTop = false)).map { it.numero })
    }

    @Test
    fun tableGroupsJoinOrdersOfTheSameTableAndSeat() {
        val groups = groupOrdersByTable(listOf(order(1, mesa = 12, lugar = 1), order(2, mesa = 12, lugar = 2), order(3, mesa = 12, lugar = 1, imp = 2),
            order(4), order(5)))
        // Orders 1 and 3 share table 12 seat 1 despite being at different centres, so they join
        // one group. Order 2 has another seat and stays alone. Orders 4 and 5 have table 0 and
        // each form their own group, so table 0 never joins orders.
        assertEquals(listOf(listOf(1, 3), listOf(2), listOf(4), listOf(5)), groups.map { g -> g.orders.map { it.numero } })
        assertFalse(groups[0].allFromSameCenter)
        assertTrue(groups[1].allFromSameCenter)
    }

    @Test
    fun keyboardGatesRefuseActionsAndDeleteNeedsASecondPressWithinThreeSeconds() {
        var now = 10_000L
        // The clock is the lambda over now, so the test moves time by hand. The grid is three by
        // three, row major.
        val ctrl = MonitorKeyboardController { now }.apply { geometry = GridGeometry.RowMajor(3, 3) }
        val keys = listOf(100, 200, 300)
        val open = KeyboardGates(readOnly = false, isTakeAway = false, allowCancel = true, allowTransfer = true)
        val press = { c: KeyboardCommand, gates: KeyboardGates -> ctrl.onKey(KeyPress(c, false), keys, gates) }
        // With nothing focused, CONFIRM has no target and is only consumed.
        assertEquals(KeyOutcome.Consumed, press(KeyboardCommand.CONFIRM, open))
        // The first RIGHT focuses index 0; the next one moves to index 1.
        assertEquals(KeyOutcome.FocusMoved(0), press(KeyboardCommand.RIGHT, open))
        assertEquals(KeyOutcome.FocusMoved(1), press(KeyboardCommand.RIGHT, open))
        val readOnly = open.copy(readOnly = true)
        // Read-only mode refuses confirm, delete and transfer.
        for (c in listOf(KeyboardCommand.CONFIRM, KeyboardCommand.DELETE, KeyboardCommand.TRANSFER)) assertEquals(KeyOutcome.Consumed, press(c, readOnly))
        // Detail is still allowed in read-only mode.
        assertEquals(KeyOutcome.OpenDetail(1), press(KeyboardCommand.DETAIL, readOnly))
        assertEquals(KeyOutcome.Consumed, press(KeyboardCommand.DELETE, open.copy(allowCancel = false)))
        // Transfer is refused in take-away.
        assertEquals(KeyOutcome.Consumed, press(KeyboardCommand.TRANSFER, open.copy(isTakeAway = true)))
        assertEquals(KeyOutcome.Transfer(1), press(KeyboardCommand.TRANSFER, open))
        // Delete: arm, then confirm within the window; held keys never confirm.
        assertEquals(KeyOutcome.DeleteArmed(1), press(KeyboardCommand.DELETE, open))
        // A held (repeated) DELETE is consumed and never confirms the armed delete.
        assertEquals(KeyOutcome.Consumed, ctrl.onKey(KeyPress(KeyboardCommand.DELETE, true), keys, open))
        // Exactly 3000 ms later the arm is still valid, so the window includes its last
        // millisecond.
        now += 3_000; ctrl.expireDelete()
        assertEquals(KeyOutcome.Cancel(1), press(KeyboardCommand.DELETE, open))
        // Past the window the arm lapses, and a press arms again.
        press(KeyboardCommand.DELETE, open)
        // At 3001 ms the arm lapses, so the next DELETE arms again rather than cancelling.
        now += 3_001; ctrl.expireDelete()
        assertNull(ctrl.deleteArmedKey)
        assertEquals(KeyOutcome.DeleteArmed(1), press(KeyboardCommand.DELETE, open))
        // Moving disarms.
        press(KeyboardCommand.LEFT, open)
        // LEFT moves focus to index 0 and drops the arm, so DELETE arms card 0 instead of
        // cancelling.
        assertEquals(KeyOutcome.DeleteArmed(0), press(KeyboardCommand.DELETE, open))
    }

    @Test
    fun keyBindingsComeFromTheSettings() {
        // Rebinds CONFIRM to F1's native key code. DELETE is set to "0", which leaves it with no
        // key.
        prefs.set(Prefs.keyBindings.getValue(KeyboardCommand.CONFIRM.name), "${Key.F1.nativeKeyCode}")
        prefs.set(Prefs.keyBindings.getValue(KeyboardCommand.DELETE.name), "0")
        val bindings = KeyBindings.load(prefs)
        assertEquals(KeyboardCommand.CONFIRM, bindings.commandOf(Key.F1))
        // A rebinding replaces the default key, so Enter no longer maps to CONFIRM.
        assertNull(bindings.commandOf(Key.Enter))
        assertNull(bindings.commandOf(Key.Delete))
        // Commands left untouched keep their default binding, which for DETAIL is Tab.
        assertEquals(KeyboardCommand.DETAIL, bindings.commandOf(Key.Tab))
    }

    @Test
    fun readyStatusIsReadyInTheKitchenAndDeliveredOrFinishedInTakeAway() {
        // The demo's state is reset first, so the orders taken below start with all their lines in
        // progress.
        DemoRepository.reset()
        val repo = DemoRepository().apply { connect(app) }
        // Only the take-away, printers-in-take-away and show-until-all-ready flags vary between
        // the four cases; the rest are always false.
        fun env(takeAway: Boolean, printers: Boolean = false, untilAllReady: Boolean = false) = object : ActionEnv {
            override val isTakeAway = takeAway
            override val printersInTakeAway = printers
            override val showUntilSetAllReady = untilAllReady
            override val kioskSmsAvailable = false
            override val zsroiActive = false
            override val zsroiInvoiceStatusAvailable = false
        }
        // Takes four distinct orders whose lines are all in progress, one for each case.
        val (kitchen, takeAway, byLines, untilAll) = repo.getPedidosActivos().filter { p -> p.pedidosext.all { it.status == IN_PROGRESS } }
            .distinctBy { it.numero }
        val statuses = { p: Pedido ->
            repo.getExtsFromNumero(p.numero).filter { it.impressora == p.impressora && it.tipoCentro != TipoCentro.INFORMATIVO }.map { it.status }.toSet()
        }
        // In the kitchen, ready sets READY.
        OrderActions(repo, env(false)).applyReadyStatus(kitchen.numero, kitchen.impressora, kitchen.pedidosext)
        assertEquals(setOf(READY), statuses(kitchen))
        // In take-away without printers, ready delivers the lines.
        OrderActions(repo, env(true)).applyReadyStatus(takeAway.numero, takeAway.impressora, takeAway.pedidosext)
        assertEquals(setOf(DELIVERED), statuses(takeAway))
        byLines.pedidosext.forEach { it.isChecked = true }
        // With printers in take-away, the checked lines are delivered.
        OrderActions(repo, env(true, printers = true)).applyReadyStatus(byLines.numero, 0, byLines.pedidosext)
        assertEquals(setOf(DELIVERED), statuses(byLines))
        untilAll.pedidosext.forEach { it.isChecked = true }
        // When lines show until all are set ready, the checked lines are set FINISHED instead.
        OrderActions(repo, env(true, printers = true, untilAllReady = true)).applyReadyStatus(untilAll.numero, 0, untilAll.pedidosext)
        assertEquals(setOf(FINISHED), statuses(untilAll))
    }

    @Test
    fun supervisorPinComparesDigitsOnlyAndAcceptsAnyInputWhenUnset() {
        // With no PIN set, any input matches.
        assertTrue(SupervisorPin.matches(prefs, "999"))
        prefs.set(Prefs.supervisorPin, "12-34")
        assertTrue(SupervisorPin.configured(prefs))
        // Only the digits of the stored PIN are compared, so "12-34" matches 1234. An extra digit
        // does not match.
        assertTrue(SupervisorPin.matches(prefs, "1234"))
        assertFalse(SupervisorPin.matches(prefs, "12345"))
    }
}
