/*
 * Builds Pedidoext lines with the test's defaults and passes them to
 * PrintService.formatPrintLines. The result is split on PosPrinter.LF and the empty piece after
 * the final break is dropped, so each assertion compares printed lines one by one. The last test
 * checks how EscPos.parseTcpTarget reads a host with an optional port.
 */
package com.dorririx.zmonitor2.printer

import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import org.junit.Assert.assertEquals
import org.junit.Test

/** The receipt's order lines (PrintService.formatPrintLines) and the network printer's address. */
class PrintServiceTest : AppTest() {
    /**
     * Defaults give a one-unit, in-progress line with no course, comment or primary centre; info
     * sets the informative centre type.
     */
    private fun line(desc: String, qtd: Double = 1.0, status: OrderStatus = OrderStatus.IN_PROGRESS, course: Int = 0,
                     courseName: String = "", comment: String? = null, info: Boolean = false, primary: Int = 0) = Pedidoext().apply {
        descricao = desc; this.qtd = qtd; this.status = status; ordemPedido = course; ordemPedidoDescricao = courseName
        comentario = comment; centro_primario = primary
        if (info) tipoCentro = TipoCentro.INFORMATIVO
    }

    private fun format(vararg lines: Pedidoext, hideOne: Boolean = false, takeAway: Boolean = false, courses: Boolean = false,
                       info: Boolean = false) =
        PrintService.formatPrintLines(arrayListOf(*lines), hideOne, takeAway, courses, info).split(PosPrinter.LF).dropLast(1)

    @Test
    fun quantitiesCommentsAndReadyLines() {
        // Quantities print with a comma and up to three decimals (1/3 gives 0,333), a comment
        // splits at its line breaks into "   > " lines, and without take-away the READY line is
        // left out.
        val lines = arrayOf(line("Sopa", comment = "sem sal\r\nmorna"), line("Vinho", 2.5), line("Pão", 1 / 3.0),
            line("Café", status = OrderStatus.READY))
        assertEquals(listOf("1  Sopa", "   > sem sal", "   > morna", "2,5  Vinho", "0,333  Pão"), format(*lines))
        // Hide-qty-if-one blanks only a quantity of exactly one; take-away prints the ready lines too.
        assertEquals(listOf("   Sopa", "   > sem sal", "   > morna", "2,5  Vinho", "0,333  Pão", "   Café"),
            format(*lines, hideOne = true, takeAway = true))
    }

    @Test
    fun coursesSortTheLinesUnderTheirNames() {
        val lines = arrayOf(line("Bife", course = 2, courseName = "Pratos"), line("Sopa", course = 1, courseName = "Entradas"),
            line("Salada", course = 1, courseName = "Entradas"))
        // With courses on, lines are sorted by course number under a "-- name --" header; without
        // them, they keep the order given.
        assertEquals(listOf("-- Entradas --", "1  Sopa", "1  Salada", "-- Pratos --", "1  Bife"), format(*lines, courses = true))
        assertEquals(listOf("1  Bife", "1  Sopa", "1  Salada"), format(*lines))
    }

    @Test
    fun infoLinesGoLastAndOnlyWithOtherLines() {
        val allergy = line("Alergia: frutos secos", info = true)
        val pending = line("Para levar", info = true, primary = 1)
        // The informative line prints last only when info is on and another line exists; the one
        // tied to primary centre 1 stays out while it is not ready.
        assertEquals(listOf("1  Sopa", "1  Alergia: frutos secos"), format(allergy, pending, line("Sopa"), info = true))
        assertEquals(listOf("1  Sopa"), format(allergy, line("Sopa")))
        assertEquals(emptyList<String>(), format(allergy, info = true))
        // An info line of a primary centre prints once that centre has it ready.
        pending.status = OrderStatus.READY
        assertEquals(listOf("1  Sopa", "1  Para levar"), format(pending, line("Sopa"), info = true))
    }

    @Test
    fun networkPrinterAddressDefaultsToPort9100() {
        assertEquals(EscPos.TcpTarget("printer", 9101), EscPos.parseTcpTarget("printer:9101"))
        // A missing, non-numeric or zero port falls back to 9100.
        for (device in listOf("printer", "printer:x", "printer:0")) assertEquals(EscPos.TcpTarget("printer", 9100), EscPos.parseTcpTarget(device))
    }
}
