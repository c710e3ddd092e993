/*
 * Tests of order recovery. The first test finishes an order through the repository, waits for the
 * monitor's poll to drop it, then recovers it from RecoverOrdersActivity and waits for it to
 * return. The second drives RecoverOrdersViewModel directly. It finishes one order and cancels
 * another, then checks the COMPLETED and DELETED filters and that take-away mode lists only the
 * finished one.
 */
package com.dorririx.zmonitor2.screens.recoverOrders

import android.content.Intent
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.screens.settings.Windows
import com.dorririx.zmonitor2.screens.orderDetail.MonitorAppTest
import com.dorririx.zmonitor2.screens.recoverOrders.RecoverOrdersViewModel.Filter
import com.dorririx.zmonitor2.util.Global
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

class RecoverOrdersTest : MonitorAppTest() {
    @Test
    fun recoveringAFinishedOrderBringsItBackToTheMonitor() {
        launchMain()
        val order = Global.pedidos.first()
        // An order is identified by number and centre together.
        val same = { p: Pedido -> p.numero == order.numero && p.impressora == order.impressora }
        RepositoryFactory.getInstance(app).finalizarPedido(order.numero, order.impressora)
        // Finishing happens in the repository, so the test waits for the monitor's next poll to
        // drop the order.
        assertTrue(ComposeScreen.settleUntil { Global.pedidos.none(same) })
        val recover = Robolectric.buildActivity(RecoverOrdersActivity::class.java, Intent(app, RecoverOrdersActivity::class.java)).setup().get()
        assertTrue(ComposeScreen.settleUntil(5) { "#${order.numero}" in ComposeScreen.texts(recover) })
        // The list is newest first: the order just finished heads it.
        ComposeScreen.click(recover, "#${order.numero}")
        // Confirms the recovery dialog, which lives in its own window.
        Windows.click(app.getString(R.string.ok))
        assertTrue(ComposeScreen.settleUntil { Global.pedidos.any(same) })
    }

    @Test
    fun filtersSplitFinishedFromCancelledAndTakeAwayListsOnlyFinished() {
        // No monitor is launched here, so the repository is connected before it is read.
        val repo = RepositoryFactory.getInstance(app).apply { connect(app) }
        Global.SelectedCentros = CopyOnWriteArrayList(repo.getCentros())
        // Destructuring needs at least two distinct active order numbers.
        val (done, gone) = repo.getPedidosActivos().map { it.numero }.distinct().take(2)
        repo.finalizarPedido(done, 0)
        repo.cancelPedido(gone, 0)
        fun open(takeAway: Boolean): RecoverOrdersViewModel {
            Global.isTakeAway = takeAway
            // isTakeAway is read while the model loads and is reset to false afterwards, so later
            // code sees the default.
            return RecoverOrdersViewModel(app).also { vm -> ComposeScreen.settleUntil(5) { !vm.uiState.value.isLoading }; Global.isTakeAway = false }
        }
        val recover = open(takeAway = false)
        fun shown() = recover.uiState.value.visibleItems.map { it.pedido.numero }
        assertTrue(shown().containsAll(listOf(done, gone)))
        recover.setFilter(Filter.COMPLETED)
        assertTrue(done in shown() && gone !in shown())
        recover.setFilter(Filter.DELETED)
        assertTrue(gone in shown() && done !in shown())
        // Uses items rather than visibleItems, so no filter narrows the take-away list.
        val takeAway = open(takeAway = true).uiState.value.items.map { it.pedido.numero }
        assertTrue(done in takeAway)
        assertFalse(gone in takeAway)
    }
}
