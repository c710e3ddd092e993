/*
 * Drives SQLCachedRepository against the SQL Server that SqlServer.start launches, writing rows as
 * the POS would and reading the results back with SqlServer.rows. hasChanges(true) is called
 * before each read so the cache picks up what the server wrote. After each action the test checks
 * the line's status and its history rows on the server. Within a test the steps run in order, and
 * each one works on the state the previous step left.
 */
package com.dorririx.zmonitor2.db

import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedidoext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules the SQL-mode jobs rest on, through SQLCachedRepository against the stand-in. */
class SqlCachedRepositoryTest : AppTest() {
    /**
     * Runs before each test, so every test gets a fresh server and prefs that point at it.
     */
    @Before
    fun server() = SqlServer.start(app)

    @Test
    fun hasChangesSeesEachKindOfPosWriteAndTheCacheMergesIt() {
        val repo = SqlServer.repository(app)
        // SqlServer.repository has just synced, so nothing is pending.
        assertFalse(repo.hasChanges(true))
        // One write of each kind: an update to an order row, an update to consumo, an update to a
        // line and a delete of a line. Each must be seen once and then cleared by the next read.
        for (write in listOf(
            "UPDATE pedidos SET urgente = 1 WHERE numero = 1001",
            "UPDATE consumo SET impstatus = 2 WHERE id = 504",
            "UPDATE pedidosext SET comentario = 'sem gelo' WHERE id2 = 502",
            "DELETE FROM pedidosext WHERE id2 = 504",
        )) {
            SqlServer.exec(write)
            assertTrue(write, repo.hasChanges(true))
            repo.getPedidosActivos()
            assertFalse(write, repo.hasChanges(true))
        }
        val orders = repo.getPedidosActivos()
        // Order 1001 is split by centre into two orders, and 1003 is gone because its only line,
        // 504, was deleted.
        assertEquals(listOf(1001 to 1, 1001 to 2, 1002 to 1), orders.map { it.numero to it.impressora })
        assertEquals(listOf("sem gelo"), orders[1].pedidosext.map { it.comentario })
        SqlServer.exec("DELETE FROM pedidosext")
        assertTrue(repo.hasChanges(true))
        // Once no lines are left there are no active orders, even though the pedidos rows remain.
        assertEquals(emptyList<Any>(), repo.getPedidosActivos())
    }

    @Test
    fun orderActionsWriteTheLineStatusAndHistoryToTheServer() {
        val repo = SqlServer.repository(app)
        // Re-syncs before each lookup so that every action sees what the previous one wrote, then
        // marks every line as checked.
        fun lines(numero: Int, impressora: Int): List<Pedidoext> {
            repo.hasChanges(true)
            return SqlServer.order(repo, numero, impressora).pedidosext.onEach { it.isChecked = true }
        }
        // line (consumo id), its order and centre, the action, then the line's status and last history event on the server
        for ((id2, order, action, expected) in listOf(
            Quad(501, 1001 to 1, repo::setLinhaIniciada, "8 null"),
            Quad(501, 1001 to 1, repo::setLinhaPronta, "1 6"),
            Quad(502, 1001 to 2, repo::cancelLinha, "5 10"),
            Quad(502, 1001 to 2, repo::recuperarLinha, "0 11"),
            Quad(503, 1002 to 1, { l: List<Pedidoext> -> repo.setLinhaEntregueTakeAway(l, OrderStatus.DELIVERED) }, "7 9"),
            Quad(504, 1003 to 3, repo::finalizarLinha, "9 12"),
        )) {
            action(lines(order.first, order.second))
            // The subquery takes the history row with the highest id for the line, which is the
            // latest event, or null if the line has none.
            assertEquals("$id2", listOf(expected), SqlServer.rows("SELECT status, (SELECT TOP 1 evento FROM historico_mesas h" +
                " WHERE h.id_linha = p.id2 ORDER BY h.id DESC) FROM pedidosext p WHERE id2 = $id2"))
        }

        // The lines of 1001 at centre 1 mark product 101 as sold out; unblocking the checked
        // entries then empties esgotados.
        repo.setProdutoEsgotado(lines(1001, 1))
        assertEquals(listOf("101 Bitoque"), repo.getEsgotados().map { "${it.codigo} ${it.descricao}" })
        repo.desbloquearEsgotado(repo.getEsgotados().onEach { it.checked = true })
        assertEquals(listOf<String>(), SqlServer.rows("SELECT codigo FROM esgotados"))

        // The quantity is written to both consumo and pedidosext, and consumo's value column
        // changes with it.
        repo.setConsumptionQty(501, 3.0)
        assertEquals(listOf("3.0 25.5000 3.0000"), SqlServer.rows("SELECT c.qtd, c.valor, p.qtd FROM consumo c JOIN pedidosext p ON p.id2 = c.id WHERE c.id = 501"))
    }

    /**
     * A data class, so that each list entry can be split into four parts in the for loop.
     */
    private data class Quad(val id2: Int, val order: Pair<Int, Int>, val action: (List<Pedidoext>) -> Unit, val expected: String)

    @Test
    fun transferMovesTheLinesCopiesTheInformativeOnesAndRecordsIt() {
        val repo = SqlServer.repository(app)
        SqlServer.exec("INSERT INTO pedidosext (numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2, impressora," +
            " parentId, parentDesc, parentImpressora, tipo_centro) VALUES (1001, 12, 1, GETDATE(), 201, 'Imperial', 2, '', 0, 0, 502, 1, 0, '', 0, 2)")
        repo.hasChanges(true)
        repo.transferirPedido(1, 3, SqlServer.order(repo, 1001, 1).pedidosext, false)
        /**
         * The own line moves to 3, while the informative line stays at 1 and is copied to 3 with
         * the same tipo_centro.
         */
        assertEquals(listOf("Bitoque 3 0", "Imperial 1 2", "Imperial 2 0", "Imperial 3 2"),
            SqlServer.rows("SELECT descricao, impressora, tipo_centro FROM pedidosext WHERE numero = 1001 ORDER BY descricao, impressora"))
        /**
         * Only the moved line gets a history row, with its source and target centres.
         */
        assertEquals(listOf("3 501 1 3"), SqlServer.rows("SELECT evento, id_linha, centro_prod_origem, centro_prod_destino FROM historico_mesas"))
        repo.hasChanges(true)
        /**
         * Centre 1 no longer lists 1001, even though its informative copy is still there.
         */
        assertEquals(listOf(1001 to 2, 1001 to 3), repo.getPedidosActivos().filter { it.numero == 1001 }.map { it.numero to it.impressora })
    }
}
