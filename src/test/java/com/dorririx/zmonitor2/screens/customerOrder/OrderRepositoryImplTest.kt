package com.dorririx.zmonitor2.screens.customerOrder

import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.db.OrderRepositoryImpl
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.model.GroupByType
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.util.Global
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The board's order rules (OrderRepositoryImpl and toOrder) on the demo orders. */
class OrderRepositoryImplTest : AppTest() {
    private val demo get() = RepositoryFactory.getInstance(app)

    @Before
    @After
    fun defaultRules() {
        Global.ShowUntilSetAllReady = false
        Global.SortOrder = 0
    }

    /** The board's orders by number, as OrderRepositoryImpl gives them. */
    private fun shown(): Map<Int, Pedido> =
        runBlocking { OrderRepositoryImpl(demo, prefs, app, 0).getAllOrders().first().getOrThrow() }.associateBy { it.Numero }

    @Test
    fun showsLiveLinesOfTheSelectedZones() {
        // 306 has one delivered line: left out, unless lines show until all are set ready.
        assertTrue(shown().getValue(306).pedidosext.none { it.status == OrderStatus.DELIVERED })
        Global.ShowUntilSetAllReady = true
        assertTrue(shown().getValue(306).pedidosext.any { it.status == OrderStatus.DELIVERED })
        // An order whose lines are all cancelled leaves.
        demo.cancelPedido(101, 0)
        assertFalse(101 in shown())
        Global.SelectedZonas = listOf(Zona(2))
        assertEquals(setOf(712), shown().keys)
    }

    @Test
    fun readyAllLinesWaitsForEveryLine() {
        // 306 has one ready line of five: ready on the board unless every line must be.
        assertTrue(shown().getValue(306).toOrder(GroupByType.ORDER_NUMBER, 0).isReady)
        assertFalse(shown().getValue(306).toOrder(GroupByType.ORDER_NUMBER, 0, requireAllLinesReady = true).isReady)
        // Past a 1 minute delivery time, a partly ready order is hidden only while one ready line is enough.
        prefs.edit().putString("prefDeliverTimer", "1").putBoolean("prefHideDeliverExpired", true).commit()
        assertFalse(306 in shown())
        prefs.set(Prefs.clientReadyAllLines, true)
        assertTrue(306 in shown())
        assertFalse(103 in shown())
        demo.setPedidoPronto(306, 0)
        assertTrue(shown().getValue(306).toOrder(GroupByType.ORDER_NUMBER, 0, requireAllLinesReady = true).isReady)
    }

    @Test
    fun readyOrdersExpireAfterTheDeliveryTime() {
        prefs.edit().putString("prefDeliverTimer", "10").putBoolean("prefHideDeliverExpired", true).commit()
        // Ready 4 minutes ago (306) stays with its expiry 10 minutes after; ready 13 to 16 minutes ago leaves; in progress stays.
        val orders = shown()
        assertTrue(orders.keys.containsAll(listOf(306, 101, 9004)) && orders.keys.none { it in listOf(103, 106, 611) })
        val expiry = orders.getValue(306).toOrder(GroupByType.ORDER_NUMBER, 0, 10).deliveryExpiryTime!!
        assertEquals(orders.getValue(306).lastStatusUpdate!!.time + 600_000, expiry)
        prefs.edit().putBoolean("prefHideDeliverExpired", false).commit()
        assertTrue(103 in shown())
        prefs.edit().putBoolean("prefHideDeliverExpired", true).putString("prefDeliverTimer", "0").commit()
        assertTrue(103 in shown())
    }
}
