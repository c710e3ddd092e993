/*
 * Tests the demo data path. RepositoryFactory picks DemoRepository or SQLCachedRepository from
 * Prefs.connectionMode and reuses the instance while that mode stays the same. DemoRepository
 * moves an order between the active list and the recovery list. MemDB joins the lines that
 * MockOrders generates into orders with their extras.
 */
package com.dorririx.zmonitor2.db

import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.devtools.MockOrders
import com.dorririx.zmonitor2.model.Pedido
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.dorririx.zmonitor2.AppTest
import java.util.Date

class DemoRepositoryTest : AppTest() {
    @Test
    fun factoryKeepsOneRepositoryWhileTheConnectionModeStays() {
        prefs.set(Prefs.connectionMode, "1")
        val demo = RepositoryFactory.getInstance(app)
        // === checks identity, so the second call must return the very same object.
        assertTrue(demo is DemoRepository && RepositoryFactory.getInstance(app) === demo)
        prefs.set(Prefs.connectionMode, "2")
        assertTrue(RepositoryFactory.getInstance(app) is SQLCachedRepository)
    }

    @Test
    fun deliveredOrderLeavesAndIsRecoveredBackToTheMonitor() {
        val repo = DemoRepository()
        assertTrue(repo.connect(app))
        val order = repo.getPedidosActivos().first()
        repo.setPedidoEntregueTakeAway(order.numero, order.impressora)
        // An order is matched on its number and its printer together, since one number can be
        // listed at several centres.
        val same = { p: Pedido -> p.numero == order.numero && p.impressora == order.impressora }
        assertFalse(repo.getPedidosActivos().any(same))
        assertTrue(repo.getPedidosRecuperar().any(same))
        repo.recuperarPedido(order.numero, order.impressora)
        assertTrue(repo.getPedidosActivos().any(same))
    }

    @Test
    fun aParentAtTwoCentresListsItsChildrenOnce() {
        val db = MemDB(app).apply { open() }
        val now = Date()
        val (orders, lines) = MockOrders.generate(listOf(1), now, 1)
        val burger = lines.first { it.descricao == "Bacon Extra" }.parentId
        // The same parent line as the informative row of a second centre.
        val copy = MockOrders.generate(listOf(2), now, 1).second.first { it.id == burger }.apply { id = 999_999; tipo_centro = 2 }
        db.insertOrders(orders)
        db.insertOrderLines(lines + copy)
        // "1=1" is a filter that every row passes.
        val exts = db.getActiveOrdersTK("1=1")!!.first { it.numero == 712 }.exts!!
        // Both parent rows stay in exts, yet the child is listed only once and not once for each
        // parent row.
        assertEquals(2, exts.count { it.id2 == burger })
        assertEquals(1, exts.count { it.descricao == "Bacon Extra" })
    }
}
