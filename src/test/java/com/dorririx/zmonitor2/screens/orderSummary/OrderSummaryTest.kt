/*
 * Tests of the order summary. The first test drives the real screen from the monitor with printing
 * enabled: it checks the centre tabs, filtering by one centre and the printer error dialog. The
 * second fills Global.pedidos and Global.AllCentros with hand-built orders and checks the rows
 * OrderSummaryViewModel produces. It covers merged quantities, the age filter and centre
 * selection, then empties Global.pedidos at the end.
 */
package com.dorririx.zmonitor2.screens.orderSummary

import android.content.Context
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.screens.orderDetail.MonitorAppTest
import com.dorririx.zmonitor2.screens.settings.Windows
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.OrderUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

class OrderSummaryTest : MonitorAppTest() {

    /**
     * A row starts with a quantity (digits, dots or commas) and three spaces; the name follows up
     * to the first newline, so "1   Sopa\n    [ sem sal ]" gives "Sopa".
     */
    private fun products(texts: List<String>) = texts.filter { Regex("^\\d[\\d.,]*   ").containsMatchIn(it) }
        .map { it.substringAfter("   ").substringBefore("\n") }

    @Test
    fun summaryFromTheMonitorTotalsPerCentreAndShowsAPrinterError() {
        prefs.set(Prefs.printEnable, true)
        val main = launchMain()
        ComposeScreen.click(main, app.getString(R.string.action_resumo))
        val summary = Robolectric.buildActivity(OrderSummaryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        ComposeScreen.settle(1)
        val all = ComposeScreen.texts(summary)
        assertTrue(all.containsAll(listOf("Cozinha", "Bar", "Pizzaria")))
        ComposeScreen.click(summary, "Bar")
        // Takes centre code 2 to be the "Bar" tab; only its lines still IN_PROGRESS may appear.
        val bar = Global.pedidos.flatMap { it.pedidosext }.filter { it.impressora == 2 && it.status == OrderStatus.IN_PROGRESS }.map { it.descricao }
        val barRows = products(ComposeScreen.texts(summary))
        // The unfiltered list holds products outside the bar, which proves the tab click actually
        // filtered.
        assertFalse(bar.containsAll(products(all)))
        assertTrue(barRows.isNotEmpty() && bar.containsAll(barRows))

        // No printer is attached: the print fails, its error shows and OK dismisses it.
        ComposeScreen.click(summary, app.getString(R.string.printSummary))
        // The error dialog is a separate window, so Windows.texts is polled for up to 5 s.
        assertTrue(ComposeScreen.settleUntil(5) { app.getString(R.string.PrinterError) in Windows.texts() })
        Windows.click(app.getString(R.string.ok))
        assertFalse(app.getString(R.string.PrinterError) in Windows.texts())
    }

    /**
     * Starts at 1 and rises with each line built, so in the next test "Menu" gets ID2 3 and the
     * "Bife" with parent = 3 is its sub-item.
     */
    private var nextId = 1
    private fun line(desc: String, qtd: Double, parent: Int = 0, comment: String? = null, centro: Int = 1,
                     status: OrderStatus = OrderStatus.IN_PROGRESS, tipo: TipoCentro = TipoCentro.PRIMARIO) = Pedidoext().apply {
        // Lines with equal descriptions share a codigo.
        ID2 = nextId++; parentId = parent; codigo = desc.hashCode(); descricao = desc; this.qtd = qtd
        comentario = comment; impressora = centro; this.status = status; tipoCentro = tipo
    }

    private fun order(minutesAgo: Int, vararg lines: Pedidoext) = Pedido().apply {
        // The order's start time is minutesAgo before now, so order(10) is older than order(1).
        setInicio(OrderUtils.dateFormat.format(Date(System.currentTimeMillis() - minutesAgo * 60_000L)))
        pedidosext = arrayListOf(*lines)
    }

    @Test
    fun summaryMergesPlainLinesKeepsCommentedAndSubItemRowsAndFiltersTheOldestAndTheCentre() {
        Global.isTakeAway = false
        Global.AllCentros = CopyOnWriteArrayList(listOf(CentroProducao(codigo = 1, descricao = "Cozinha"), CentroProducao(codigo = 2, descricao = "Bar")))
        val oldest = order(10, line("Sopa", 2.0), line("Sopa", 1.0, comment = "sem sal"), line("Menu", 1.0), line("Bife", 1.0, parent = 3),
            line("== JUNTO ==", 1.0, tipo = TipoCentro.INFORMATIVO), line("Sopa", 5.0, status = OrderStatus.READY))
        Global.pedidos = CopyOnWriteArrayList(listOf(oldest, order(1, line("Sopa", 3.0), line("Bife", 1.0, centro = 2))))
        val summary = OrderSummaryViewModel(app, prefs)
        assertEquals(listOf("Todos", "Cozinha", "Bar"), summary.uiState.value.centros.map { it.descricao })
        // Plain Sopa lines merge across orders (2 + 3 = 5). The commented Sopa keeps its own row,
        // and the READY Sopa and the INFORMATIVO line are left out. The two Bife lines add up to
        // 2.
        assertEquals(listOf("5   Sopa", "1   Sopa\n    [ sem sal ]", "1   Menu", "2   Bife"), summary.uiState.value.products)
        // Filter 1 keeps only the oldest order: Sopa 2 and Bife 1, the other rows unchanged.
        summary.selectFilter(1)
        assertEquals(listOf("2   Sopa", "1   Sopa\n    [ sem sal ]", "1   Menu", "1   Bife"), summary.uiState.value.products)
        summary.selectFilter(0)
        // Back on all ages, centre 2 keeps only the Bife from the newer order.
        summary.selectCentro(2)
        assertEquals(listOf("1   Bife"), summary.uiState.value.products)
        Global.pedidos = CopyOnWriteArrayList()
    }
}
