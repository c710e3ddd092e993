package com.dorririx.zmonitor2.db

import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.model.Pedido
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.dorririx.zmonitor2.AppTest

class DemoRepositoryTest : AppTest() {
    @Test
    fun factoryKeepsOneRepositoryWhileTheConnectionModeStays() {
        prefs.set(Prefs.connectionMode, "1")
        val demo = RepositoryFactory.getInstance(app)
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
        val same = { p: Pedido -> p.numero == order.numero && p.impressora == order.impressora }
        assertFalse(repo.getPedidosActivos().any(same))
        assertTrue(repo.getPedidosRecuperar().any(same))
        repo.recuperarPedido(order.numero, order.impressora)
        assertTrue(repo.getPedidosActivos().any(same))
    }
}
