/*
 * Tests the kiosk SMS and ZSROI paths of SQL mode. server() builds a POS with the integration
 * switched on, a licence row, a paid app order 1077 at table -2001 with its line in consumo and
 * pedidosext, and a kiosk row for order 1002. ZsroiServer records each HTTP call made to it.
 * Marking an order ready either queues a row in kiosk_sms_outbox or posts a signed status to the
 * API and writes the new status back to zsroi_orders. The abort test rebuilds this state for each
 * case, breaks one condition and expects failure with the row and the API untouched.
 */
package com.dorririx.zmonitor2.db

import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.util.Global
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import zsroi.ZsroiServer

/** Kiosk SMS and ZSROI in SQL mode: the POS's kiosk and ZSROI orders on the stand-in, the ZSROI API on this machine. */
@Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
class SqlZsroiTest : AppTest() {
    /**
     * Keeps each request as path, signature and body in requests, which the tests read after
     * acting.
     */
    private val api = ZsroiServer()

    /** The POS with the ZSROI integration on, its licence row (an opaque value) and a paid ZSROI order 1077 at table -2001. */
    @Before
    fun server() {
        SqlServer.start(app)
        prefs.set(Prefs.zsroiUrl, api.url())
        prefs.set(Prefs.zsroiKitchenAction, "2")
        prefs.set(Prefs.showPedidoOptions, true)
        // A repository is built and at once destroyed, so the tests get a new one from
        // SqlServer.repository or the monitor after the rows below exist.
        SqlServer.repository(app)
        RepositoryFactory.destroy()
        // The abort test turns this setting back to '0' to show the action stops without it.
        SqlServer.exec("UPDATE configpostos SET valor = '1' WHERE chave = 'ACTIVAR LEVOO'")
        SqlServer.exec("INSERT INTO versao VALUES ('9C2E7B41D05A6F13', 7)")
        // id_externo 'Z77' equals ord-77's pick_up_code below; changing that code, or moving the
        // order off table -2001, makes the action fail.
        SqlServer.exec("INSERT INTO pedidos (numero, data, inicio, mesa, lugar, emp, urgente, faturado, id_externo)" +
            " VALUES (1077, GETDATE(), GETDATE(), -2001, 1, 1, 0, 0, 'Z77')")
        SqlServer.exec("INSERT INTO consumo VALUES (577, 0, 0, NULL, -2001, 1, 1, 1, 101, 'Bitoque', 1, 8.5, 8.5, 2)")
        SqlServer.exec("INSERT INTO pedidosext (numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2, impressora," +
            " parentId, parentDesc, parentImpressora) VALUES (1077, -2001, 1, GETDATE(), 101, 'Bitoque', 1, '', 0, 0, 577, 1, 0, '', 0)")
        // ord-77 is a paid app order at status 1; kiosk-1002 carries app_id -1, channel '#SOK' and
        // pick-up code 'K 1002' for order 1002.
        SqlServer.exec("INSERT INTO zsroi_orders (app_order_id, app_id, app_store_id, status, orderIsAlreadyPaid, pick_up_code, created_at, channel_name)" +
            " VALUES ('ord-77', 12, 'loja-7', 1, 1, 'Z77', GETDATE(), 'APP'), ('kiosk-1002', -1, 'loja-7', 1, 1, 'K 1002', GETDATE(), '#SOK')")
    }

    @After
    fun close() {
        SqlServer.closeAll()
        api.close()
    }

    @Test
    fun readyOnTheMonitorQueuesTheKioskSmsForThePos() {
        SqlServer.monitor(app)
        // The one outbox row holds the app order id, pick-up code, order number, READY, ZSMONITOR
        // as origin, the code and status 0.
        SqlServer.tap(app.getString(R.string.ServiceReady), within = "#1002")
        assertTrue(ComposeScreen.settleUntil { SqlServer.rows("SELECT COUNT(*) FROM kiosk_sms_outbox") == listOf("1") })
        assertEquals(listOf("kiosk-1002 K 1002 1002 READY ZSMONITOR K 1002 0"),
            SqlServer.rows("SELECT app_order_id, pickup_code, numero, evento, origem, codigo, status FROM kiosk_sms_outbox"))
    }

    @Test
    fun readyOnTheMonitorCallsZsroiAndStoresTheStatus() {
        SqlServer.monitor(app)
        SqlServer.tap(app.getString(R.string.ServiceReady), within = "#1077")
        assertTrue(ComposeScreen.settleUntil { ShadowToast.getTextOfLatestToast() == "Encomenda comunicada à ZS ROI." })
        // After one request, ord-77 holds status 2, invoice_status 1 and a completion time.
        assertEquals(listOf("2 1 1"), SqlServer.rows("SELECT status, invoice_status, CASE WHEN time_completed IS NULL THEN 0 ELSE 1 END FROM zsroi_orders WHERE app_order_id = 'ord-77'"))
        val (path, signature, body) = api.requests.single()
        assertEquals("/orders/status", path)
        // The signature must be 64 uppercase hex characters, and the body carries ord-77's ids
        // from zsroi_orders with the new status 2.
        assertTrue(signature.matches(Regex("[0-9A-F]{64}")))
        assertEquals("""{"app_order_id":"ord-77","app_id":12,"app_store_id":"loja-7","status":2}""", body)
    }

    @Test
    fun kioskSmsIsQueuedOncePerEventForKioskOrdersOnly() {
        val repo = SqlServer.repository(app)
        // Repeating an event returns true without a second row, an empty code is stored as NULL,
        // and order 1001 gets no row; all four calls return true.
        assertTrue(repo.enqueueKioskSmsEvent(1002, "READY", "K 1002"))
        assertTrue(repo.enqueueKioskSmsEvent(1002, "READY", "K 1002"))
        assertTrue(repo.enqueueKioskSmsEvent(1002, "DELIVERED", ""))
        assertTrue(repo.enqueueKioskSmsEvent(1001, "READY", "K 1001"))
        assertEquals(listOf("1002 READY K 1002", "1002 DELIVERED null"), SqlServer.rows("SELECT numero, evento, codigo FROM kiosk_sms_outbox ORDER BY id"))
        Global.KioskSmsAvailable = false
        assertFalse(repo.enqueueKioskSmsEvent(1002, "DELIVERED", "K 1002"))
    }

    @Test
    fun eachZsroiAbortRuleHoldsAndNothingReachesTheApi() {
        // Each run rebuilds the setup, applies one breaking statement, asks OrderActions for READY
        // on 1077 and returns its success with the stored status, such as "false [1]" when the
        // status stays 1.
        fun run(breaks: String?, skipIfReached: Boolean = false, url: String = api.url()): String {
            server()
            prefs.set(Prefs.zsroiUrl, url)
            breaks?.let { SqlServer.exec(it) }
            val repo = SqlServer.repository(app)
            val ped = repo.getPedidosActivos().firstOrNull { it.numero == 1077 }
            val result = OrderActions(repo).executeZsroiAction(ped, ZsroiAction.READY, skipIfReached)
            RepositoryFactory.destroy()
            return "${result.success} " + SqlServer.rows("SELECT status FROM zsroi_orders WHERE app_order_id = 'ord-77'")
        }
        for (breaks in listOf(
            "UPDATE versao SET serial = ''",
            "UPDATE versao SET serial = 'not a hex serial'",
            "DELETE FROM versao",
            "UPDATE configpostos SET valor = '0' WHERE chave = 'ACTIVAR LEVOO'",
            "ALTER TABLE zsroi_orders DROP COLUMN invoice_status",
            "UPDATE pedidos SET mesa = 12 WHERE numero = 1077",
            "UPDATE zsroi_orders SET pick_up_code = 'other' WHERE app_order_id = 'ord-77'",
            "UPDATE zsroi_orders SET orderIsAlreadyPaid = 0 WHERE app_order_id = 'ord-77'",
        )) assertEquals(breaks, "false [1]", run(breaks))
        // With skipIfReached and the status already 2, the action reports false and leaves the 2.
        assertEquals("false [2]", run("UPDATE zsroi_orders SET status = 2 WHERE app_order_id = 'ord-77'", skipIfReached = true))
        // An unreachable URL fails too; no request has reached the API so far, and only the
        // unbroken run sets status 2.
        assertEquals("false [1]", run(null, url = "http://127.0.0.1:1/"))
        assertEquals(0, api.requests.size)
        assertEquals("true [2]", run(null))
    }
}
