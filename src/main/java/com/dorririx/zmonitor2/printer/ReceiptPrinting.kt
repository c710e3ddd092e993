package com.dorririx.zmonitor2.printer

import android.content.Context
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.PrinterConfig
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.Utils
import java.util.Calendar
import java.util.Date

/**
 * Impressão de talões de pedido na impressora principal e nas impressoras secundárias.
 */
object ReceiptPrinting {

    // Opcional: fábrica de impressora para testes (cria o PosPrinter em vez do caminho de produção).
    internal var printerParaTestes: ((Context, PrinterConfig?) -> PosPrinter?)? = null

    private fun newPrinter(context: Context, config: PrinterConfig?): PosPrinter {
        // A test factory that returns null falls through to the normal printer.
        printerParaTestes?.invoke(context, config)?.let { return it }
        // A null config means the primary printer.
        return if (config == null) PosPrinter(context, true) else PosPrinter(context, config)
    }

    /**
     * Subconjunto de [todas] que toca algum centro de produção de [ped].
     */
    fun selectSecondaryPrinters(todas: List<PrinterConfig>, ped: Pedido): List<PrinterConfig> {
        val result = LinkedHashSet<PrinterConfig>()
        for (imp in todas) {
            for (codigo in (imp.centrosProd ?: emptySet())) {
                for (cp in ped.pedidosext) {
                    // Matching is on text, so the item's impressora number must equal the
                    // configured code exactly ("5" matches, "05" does not). The set drops a
                    // printer matched by several items and keeps the order of todas.
                    if ("${cp.impressora}" == codigo) result.add(imp)
                }
            }
        }
        return result.toList()
    }

    /**
     * Indica se o pedido tem alguma impressora para onde sair: a principal está ligada (sai em
     * tudo) ou alguma secundária ativa tem um centro de produção em comum.
     */
    fun hasPrinterFor(
        primaryEnabled: Boolean,
        secundarias: List<PrinterConfig>,
        ped: Pedido
    ): Boolean = primaryEnabled || selectSecondaryPrinters(secundarias, ped).any { it.enabled }

    /**
     * Impressoras a usar para uma LISTA de pedidos: união das que qualquer dos pedidos precisa,
     * sem repetição.
     */
    fun selectSecondaryPrintersForOrders(
        todas: List<PrinterConfig>,
        orders: List<Pedido>
    ): List<PrinterConfig> {
        val result = LinkedHashSet<PrinterConfig>()
        // This is the union in first-seen order: the first order's printers come first, and later
        // duplicates are dropped.
        for (p in orders) result.addAll(selectSecondaryPrinters(todas, p))
        return result.toList()
    }

    /**
     * Impressoras para o talão de "mudança de mesa": as do CENTRO DE PRODUÇÃO do destino.
     */
    fun selectSecondaryPrintersForTransfer(todas: List<PrinterConfig>, toImpressora: Int): List<PrinterConfig> {
        val result = LinkedHashSet<PrinterConfig>()
        for (imp in todas) {
            for (codigo in (imp.centrosProd ?: emptySet())) {
                // This uses the same matching rule as selectSecondaryPrinters, but with the
                // destination code only.
                if ("$toImpressora" == codigo) result.add(imp)
            }
        }
        return result.toList()
    }

    fun mesaLabel(ped: Pedido, showTableName: Boolean): String =
        Utils.mesaLabel(ped, " ", if (showTableName) ped.nomeMesa else "", Global.UseSubcontas)

    fun formatTime(date: Date): String {
        // Uses the default time zone and a 24-hour clock, so 14:05:09 prints as "14:05:09".
        val cal = Calendar.getInstance()
        cal.time = date
        return String.format(
            "%02d:%02d:%02d",
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND)
        )
    }

    private fun clientBlockLabels(context: Context) = PrintService.ClientBlockLabels(
        client = context.getString(R.string.printLabelClient),
        phone = context.getString(R.string.printLabelPhone),
        orderRef = context.getString(R.string.printLabelOrderRef),
        pickup = context.getString(R.string.printLabelPickup)
    )

    /**
     * Envia o talão [ped] à impressora principal (se [primaryPrinterEnabled]) e a cada uma das
     * [secondaryPrinters] (só as ativas). Devolve o total de erros acumulados.
     *
     * [printaction]/[centroProd]/[dfim] identificam uma ação dentro do mesmo talão:
     * linha "## AÇÃO ##", o centro de produção do item e a data/hora da ação. [printClientData]
     * acrescenta o bloco de dados do cliente. [orderNumberOverride] substitui a linha de número do
     * pedido.
     */
    fun printToAllPrinters(
        context: Context,
        primaryPrinterEnabled: Boolean,
        secondaryPrinters: List<PrinterConfig>,
        ped: Pedido,
        mesa: String,
        dini: String,
        dprint: String,
        printlines: String,
        printaction: String? = null,
        centroProd: String? = null,
        dfim: String? = null,
        printClientData: Boolean = false,
        orderSections: List<PrintService.OrderSection>? = null,
        orderNumberOverride: String? = null
    ): Int {
        val total = secondaryPrinters.size + 1
        var errors = 0

        // Slot 0 is the primary printer and slots 1..n map to secondaryPrinters[i - 1]. A skipped
        // slot adds nothing to the error count.
        for (i in 0 until total) {
            val printer: PosPrinter = if (i == 0) {
                if (!primaryPrinterEnabled) continue
                newPrinter(context, null)
            } else {
                val config = secondaryPrinters[i - 1]
                if (!config.enabled) continue
                newPrinter(context, config)
            }

            printer.setFontBold()
            printer.write(mesa + PosPrinter.LF)
            if (ped.zonaNome.isNotEmpty()) {
                printer.write(ped.zonaNome + PosPrinter.LF)
            }
            if (printaction != null) {
                printer.setFontBig()
                printer.write("## " + printaction.uppercase() + " ##" + PosPrinter.LF)
                printer.setFontBold()
                if (centroProd != null) printer.write(centroProd + PosPrinter.LF)
            }
            // The override replaces the whole order-number line, not just the number.
            printer.write((orderNumberOverride ?: context.getString(R.string.printOrderNumber, "${ped.numero}")) + PosPrinter.LF)
            printer.setFontNormal()
            if (ped.id_externo.isNotEmpty()) {
                var codigo = ped.id_externo.trim()
                // Keeps only the last OrderNumberDigits characters. For example, "ABC12345" with 4
                // digits prints "2345". A value of 0 or less leaves the code whole.
                if (codigo.length > Global.OrderNumberDigits && Global.OrderNumberDigits > 0) {
                    codigo = codigo.substring(codigo.length - Global.OrderNumberDigits)
                }
                // Without an integrator name the prefix is "EXT".
                val nome = if (ped.integrador.isNotEmpty()) ped.integrador.uppercase() else "EXT"
                printer.write(context.getString(R.string.printExternalOrder, nome, codigo) + PosPrinter.LF)
            }
            printer.write(context.getString(R.string.printOrderBy, ped.nomeEmpregado) + PosPrinter.LF)
            printer.setFontSmall()
            printer.write(context.getString(R.string.printOrderAt, dini) + PosPrinter.LF)
            // The action time line needs both dfim and printaction. A dfim without an action is
            // ignored.
            if (dfim != null && printaction != null) {
                printer.write(context.getString(R.string.printActionAt, printaction, dfim) + PosPrinter.LF)
            }
            if (printClientData) {
                val bloco = PrintService.formatClientBlock(ped, printer.LineMaxChar, clientBlockLabels(context))
                // An empty client block prints no separators at all.
                if (bloco.isNotEmpty()) {
                    printer.setFontNormal()
                    printer.printLineSeparator()
                    printer.write(bloco + PosPrinter.LF)
                    printer.printLineSeparator()
                }
            }
            printer.write(PosPrinter.LF)
            if (orderSections != null) {
                // Secções separadas por uma linha em branco, cada uma com o seu título.
                orderSections.forEachIndexed { idx, section ->
                    if (idx > 0) printer.write(PosPrinter.LF)
                    printer.setFontBold()
                    printer.write(section.header + PosPrinter.LF)
                    printer.setFontOrderLines()
                    printer.write(section.lines)
                }
                // Section lines are written without a trailing LF, so one is added after the last
                // section.
                printer.write(PosPrinter.LF)
            } else {
                printer.setFontOrderLines()
                printer.write(printlines + PosPrinter.LF)
            }
            printer.write(PosPrinter.LF)
            printer.setFontSmall()
            printer.write(dprint + PosPrinter.LF)
            printer.cutPaper()
            printer.closePort()
            // Read after closePort, so failures from cutting and closing are counted too. The
            // result is the sum over every printer actually used.
            errors += printer.errors
        }
        return errors
    }
}
