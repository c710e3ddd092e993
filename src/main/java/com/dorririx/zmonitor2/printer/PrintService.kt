package com.dorririx.zmonitor2.printer

import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.util.Utils
import java.text.DecimalFormat

/**
 * Construção PURA do conteúdo impresso de um pedido (sem dependência de Android):
 * `allCentros` vem por parâmetro.
 */
object PrintService {

    private val numberFormat = DecimalFormat("##.###")

    private const val NO_COURSE = -1

    /**
     * Formata os descritivos de todas as linhas do pedido (MODO texto).
     *
     * @param printCourses ordena e separa as linhas por curso (ver [orderedForPrint]).
     * @param printInfoLines acrescenta no fim as linhas informativas imprimíveis.
     */
    fun formatPrintLines(
        pedidosext: ArrayList<Pedidoext>,
        hideSingleQty: Boolean,
        isTakeAway: Boolean,
        printCourses: Boolean = false,
        printInfoLines: Boolean = false,
    ): String {
        if (pedidosext.isEmpty()) return ""
        val sb = StringBuilder()
        val printedMenus = HashSet<Int>()
        var appended = false
        var printedParent = 0
        var lastCourse = NO_COURSE
        for (p in orderedForPrint(pedidosext, printCourses)) {
            // READY lines are skipped unless take-away. Informative lines are held back for the
            // end.
            if ((p.status == OrderStatus.READY && !isTakeAway) || p.tipoCentro === TipoCentro.INFORMATIVO) continue
            lastCourse = appendCourseHeader(sb, p, lastCourse, printCourses)
            printedParent = appendParentDesc(sb, p, printedParent, pedidosext)
            appendMenuHeader(sb, p, printedMenus)
            appendLineWithQty(sb, p, hideSingleQty, withChildPrefix = true)
            appendComment(sb, p)
            appended = true
        }
        // As linhas informativas vão no FIM do ticket, e só se houve linhas impressas.
        if (appended && printInfoLines) for (p in pedidosext) {
            if (isInfoPrintable(p)) appendInfoLine(sb, p, hideSingleQty, pedidosext)
        }
        return sb.toString()
    }

    /**
     * Formata os descritivos READY do pedido (MODO QUICK-READY).
     *
     * @param printCourses ordena por curso quando o posto pede ("Print Courses").
     * @param onlyChecked quando `true` imprime só os MARCADOS (`isChecked`); caso
     *   contrário imprime todos e marca o que foi mostrado.
     * @param printInfoLines acrescenta no fim as linhas informativas imprimíveis.
     * @return só o conteúdo; o cabeçalho não é incluído.
     */
    fun formatReadyLines(
        pedidosext: ArrayList<Pedidoext>,
        hideSingleQty: Boolean,
        isTakeAway: Boolean,
        onlyChecked: Boolean = false,
        showUntilSetAllReady: Boolean = false,
        printCourses: Boolean = false,
        printInfoLines: Boolean = false,
    ): String {
        if (pedidosext.isEmpty()) return ""
        val sb = StringBuilder()
        val printedMenus = HashSet<Int>()
        var appended = false
        var printedParent = 0
        var lastCourse = NO_COURSE
        for (p in orderedForPrint(pedidosext, printCourses)) {
            // `showUntilSetAllReady`: DELIVERED não conta como terminal.
            if ((p.status == OrderStatus.READY && !isTakeAway) ||
                isTerminalStatus(p.status, showUntilSetAllReady) ||
                p.tipoCentro === TipoCentro.INFORMATIVO) continue
            if (onlyChecked && p.isChecked != true) continue
            // This marks the caller's own objects, so the checked state is still there after
            // printing. With onlyChecked, unchecked lines were already skipped above.
            p.isChecked = true
            lastCourse = appendCourseHeader(sb, p, lastCourse, printCourses)
            printedParent = appendParentDesc(sb, p, printedParent, pedidosext)
            appendMenuHeader(sb, p, printedMenus)
            appendLineWithQty(sb, p, hideSingleQty, withChildPrefix = true)
            appendComment(sb, p)
            appended = true
        }
        // As linhas informativas vão no FIM do ticket, e só se houve linhas impressas.
        if (appended && printInfoLines) for (p in pedidosext) {
            if (isInfoPrintable(p)) appendInfoLine(sb, p, hideSingleQty, pedidosext)
        }
        return sb.toString()
    }

    /**
     * Formata em secções separadas os itens de VÁRIOS pedidos prontos: cada bloco passa por
     * [formatReadyLines] com o seu próprio estado (parents e cabeçalhos já impressos), para
     * preservar os limites por pedido. Os pedidos sem linhas a imprimir ficam de fora.
     */
    fun formatGroupedReadyLines(
        blocos: List<Pair<Int, ArrayList<Pedidoext>>>,
        hideSingleQty: Boolean,
        isTakeAway: Boolean,
        onlyChecked: Boolean = false,
        showUntilSetAllReady: Boolean = false,
        printCourses: Boolean = false,
        printInfoLines: Boolean = false,
        cabecalho: (Int) -> String,
    ): List<OrderSection> = blocos.mapNotNull { (numero, linhas) ->
        val lines = formatReadyLines(linhas, hideSingleQty, isTakeAway, onlyChecked,
            showUntilSetAllReady, printCourses, printInfoLines)
        // Each block gets fresh parent, menu and course state from formatReadyLines. Marking
        // isChecked still happens even if nothing else printed.
        if (lines.isEmpty()) null else OrderSection(numero, cabecalho(numero), lines)
    }

    /**
     * Agrupa linhas de pedidos diferentes pelo `numero` como chave, PRESERVANDO a ordem de
     * aparição mas JUNTANDO as linhas de cada pedido, mesmo que venham intercaladas.
     */
    fun groupLinesByOrderNumber(linhas: List<Pedidoext>): List<Pair<Int, ArrayList<Pedidoext>>> =
        linhas.groupBy { it.numero }.map { it.key to ArrayList(it.value) }

    /**
     * Formata as linhas para TRANSFERÊNCIA de impressora. [onlyChecked] = `true` imprime só
     * as marcadas; `false` imprime todas e marca o que foi incluído.
     *
     * @param printCourses ordena por curso quando o posto pede ("Print Courses").
     * @param printInfoLines acrescenta no fim as linhas informativas imprimíveis.
     * @return só o conteúdo (sem cabeçalho).
     */
    fun formatTransferLines(
        pedidosext: ArrayList<Pedidoext>,
        hideSingleQty: Boolean,
        onlyChecked: Boolean,
        printCourses: Boolean = false,
        printInfoLines: Boolean = false,
    ): String {
        if (pedidosext.isEmpty()) return ""
        val sb = StringBuilder()
        val printedMenus = HashSet<Int>()
        var appended = false
        var printedParent = 0
        var lastCourse = NO_COURSE
        for (p in orderedForPrint(pedidosext, printCourses)) {
            if (onlyChecked && p.isChecked != true) continue
            // Unlike the other modes, status is not filtered, so transfer includes READY and
            // terminal lines.
            if (p.tipoCentro === TipoCentro.INFORMATIVO) continue
            // This changes the caller's lines, as in the ready mode.
            p.isChecked = true
            lastCourse = appendCourseHeader(sb, p, lastCourse, printCourses)
            printedParent = appendParentDesc(sb, p, printedParent, pedidosext)
            appendMenuHeader(sb, p, printedMenus)
            appendLineWithQty(sb, p, hideSingleQty, withChildPrefix = true)
            appendComment(sb, p)
            appended = true
        }
        // As linhas informativas vão no FIM do ticket; com onlyChecked, só as marcadas.
        if (appended && printInfoLines) for (p in pedidosext) {
            if (!isInfoPrintable(p)) continue
            if (onlyChecked && p.isChecked != true) continue
            appendInfoLine(sb, p, hideSingleQty, pedidosext)
        }
        return sb.toString()
    }

    /**
     * Bloque de datos del cliente (nombre, teléfono, dirección, referencia, pickup), como líneas
     * `etiqueta valor` envueltas al ancho de la línea (sin cortar en mitad de la palabra). Sólo los
     * campos presentes. Vacío si no hay ninguno. Pura, testable.
     */
    fun formatClientBlock(ped: Pedido, maxChars: Int, labels: ClientBlockLabels): String {
        val width = EscPos.lineWidth(maxChars)
        val campos = listOfNotNull(
            field(labels.client, ped.nomeCliente),
            field(labels.phone, ped.contactoCliente.ifEmpty { ped.kioskPhone }),
            // La dirección/localidad de entrega.
            field("", ped.entregaMorada),
            field("", ped.entregaLocalidade),
            field(labels.orderRef, ped.referenciaEncomenda),
            field(labels.pickup, ped.kioskPickupCode),
        )
        // With no field filled, the result is "" rather than a blank line.
        if (campos.isEmpty()) return ""
        // Enrolla líneas muy largas en el ancho real, sin cortar palabras.
        return campos.flatMap { wrapLine(it, width) }.joinToString(PosPrinter.LF)
    }

    /** Etiquetas de los campos del bloque de datos del cliente. */
    data class ClientBlockLabels(val client: String, val phone: String, val orderRef: String, val pickup: String)

    /** Un pedido ya formateado en su SECCIÓN: número, cabecera y líneas. */
    data class OrderSection(val numero: Int, val header: String, val lines: String)

    // ─────────────────────────────────────────────────────────────────────
    // Helpers puros (sin dependencias de Android)

    /** Nombre del centro de producción o "" si no se encuentra. */
    fun getCentroName(allCentros: List<CentroProducao>, impressora: Int): String {
        for (i in allCentros.indices) {
            // The first centre with a matching code wins. A null descricao gives "".
            if (allCentros[i].codigo == impressora) return allCentros[i].descricao ?: ""
        }
        return ""
    }

    // ─── Helpers internos ────────────────────────────────────────────────

    private fun orderedForPrint(lines: ArrayList<Pedidoext>, printCourses: Boolean): List<Pedidoext> {
        // Se reordena por curso (`ordemPedido`) solo cuando el posto lo pide y alguna línea trae
        // curso; si no, se mantiene el orden de entrada.
        if (printCourses && lines.any { it.ordemPedido != 0 }) return lines.sortedBy { it.ordemPedido }
        return lines
    }

    /**
     * Inserta la CABECERA de curso cuando el curso cambia (con "Print Courses"). Devuelve el curso
     * vigente. Sin nombre el curso cuenta igual, pero no se imprime nada.
     */
    private fun appendCourseHeader(sb: StringBuilder, p: Pedidoext, lastCourse: Int, printCourses: Boolean): Int {
        // Course 0 never prints a header and does not reset lastCourse. NO_COURSE (-1) makes the
        // first real course always print.
        if (!printCourses || p.ordemPedido == 0 || p.ordemPedido == lastCourse) return lastCourse
        val name = p.ordemPedidoDescricao.trim()
        if (name.isNotEmpty()) sb.append("-- ").append(name).append(" --").append(PosPrinter.LF)
        return p.ordemPedido
    }

    /** Línea `etiqueta valor` solo si hay valor; con etiqueta vacía, solo el valor. */
    private fun field(label: String, value: String?): String? {
        val v = value?.trim()
        if (v.isNullOrEmpty()) return null
        return if (label.isEmpty()) v else "$label $v"
    }

    /** Sangría de las líneas de continuación. */
    private const val CONTINUATION = "  "

    /** Parte [text] en líneas de como mucho [maxChars], cortando en el último espacio (nunca a
     *  media palabra si se puede) y sangrando las continuaciones con [CONTINUATION]. Siempre
     *  devuelve ≥1 línea. */
    private fun wrapLine(text: String, maxChars: Int): List<String> {
        val out = ArrayList<String>()
        var rest = text.trim()
        var prefix = ""
        while (true) {
            val budget = maxChars - prefix.length
            // A budget of 0 or less (maxChars no wider than the indent) stops the loop, so the
            // remainder goes out whole instead of looping forever.
            if (budget <= 0 || rest.length <= budget) break
            // Corta en el último espacio dentro del presupuesto; si no hay, corta duro (palabra
            // más larga que la línea: no se puede partir mejor).
            var cut = rest.lastIndexOf(' ', budget)
            if (cut <= 0) cut = budget
            out += (prefix + rest.substring(0, cut)).trimEnd()
            rest = rest.substring(cut).trimStart()
            prefix = CONTINUATION
        }
        // The tail is always appended, so even empty text yields one line.
        out += prefix + rest
        return out
    }

    /**
     * ¿Esta línea informativa se imprime ahora?
     *  - Sin centro primario (`centro_primario == 0`): mientras el estado no sea terminal.
     *  - Con centro primario: solo cuando está `READY`.
     */
    private fun isInfoPrintable(ext: Pedidoext): Boolean {
        if (ext.tipoCentro !== TipoCentro.INFORMATIVO) return false
        // Called with the default flag, so DELIVERED is terminal here even when the ready mode
        // uses showUntilSetAllReady.
        return if (ext.centro_primario == 0) !isTerminalStatus(ext.status)
        else ext.status === OrderStatus.READY
    }

    /** Estado TERMINAL. Con `showUntilSetAllReady`, `DELIVERED` no cuenta como terminal. */
    private fun isTerminalStatus(status: OrderStatus, showUntilSetAllReady: Boolean = false): Boolean =
        (!showUntilSetAllReady && status === OrderStatus.DELIVERED) || status === OrderStatus.FINISHED ||
        status === OrderStatus.CANCELLED_MON || status === OrderStatus.CANCELLED_POS

    /** Prefijo de indentación: `+ ` para hijo cuyo parent tiene impresora, dos espacios para los
     *  demás hijos, nada para líneas sin parent. */
    private fun childLinePrefix(p: Pedidoext): String = when {
        // A parentId of 0 or less means a top-level line with no indent.
        p.parentId > 0 -> if (p.parentImpressora > 0) "+ " else "  "
        else -> ""
    }

    /** ¿El parent de un artículo sigue en las líneas (no informativas)? */
    private fun parentPresent(lines: List<Pedidoext>, parentId: Int): Boolean =
        parentId != 0 && lines.any { it.tipoCentro !== TipoCentro.INFORMATIVO && it.ID2 == parentId }

    /**
     * Descripción del parent cuando el item va a OTRA impresora que su parent (con impresora),
     * el parent no está en las líneas y aún no se imprimió. Devuelve el parent vigente.
     */
    private fun appendParentDesc(sb: StringBuilder, p: Pedidoext, printedParent: Int, lines: List<Pedidoext>): Int {
        // The parent description is printed once per parentId, only when the item goes to a
        // different printer than a parent that has one, and the parent line is not in this list.
        // The returned id tells the next lines it was already printed.
        if (p.impressora != p.parentImpressora && p.parentImpressora != 0 &&
            printedParent != p.parentId && !parentPresent(lines, p.parentId)) {
            sb.append(p.parentDesc).append(PosPrinter.LF)
            return p.parentId
        }
        // A parent without a printer is handled as a menu header instead, so the last printed
        // parent stays in place.
        if (p.impressora != p.parentImpressora && p.parentImpressora == 0) return printedParent
        return p.parentId
    }

    /**
     * Cabecera "MENÚ" una sola vez por `id` de parent ([printedMenus]), cuando el parent no tiene
     * impresora (`parentImpressora == 0`).
     */
    private fun appendMenuHeader(sb: StringBuilder, p: Pedidoext, printedMenus: MutableSet<Int>) {
        if (p.parentId > 0 && p.parentImpressora == 0) {
            val menuDesc = p.parentDesc?.trim()
            // add returns false for an id already printed, so each menu appears once. A blank
            // description prints nothing and does not use up the id.
            if (!menuDesc.isNullOrEmpty() && printedMenus.add(p.parentId)) {
                sb.append(menuDesc).append(PosPrinter.LF)
            }
        }
    }

    private fun appendInfoLine(sb: StringBuilder, p: Pedidoext, hideSingleQty: Boolean, lines: List<Pedidoext>) {
        // Sufijo con la descripción del parent, si la hay.
        val parent = Utils.parentDescription(p, lines)
        val suffix = if (parent != null) " ($parent)" else ""
        appendLineWithQty(sb, p, hideSingleQty, withChildPrefix = true, suffix = suffix)
        appendComment(sb, p)
    }

    private fun appendLineWithQty(sb: StringBuilder, p: Pedidoext, hideSingleQty: Boolean, withChildPrefix: Boolean = false, suffix: String = "") {
        // "##.###" keeps up to three decimals with DecimalFormat's default half-even rounding and
        // the default locale's separator. Example: 2.5 becomes "2.5" and 0.33333 becomes "0.333".
        // With hideSingleQty, a quantity of exactly 1.0 becomes a single space, so the column
        // stays aligned.
        val qtyFormatted = if (p.isQtdVariavel) Utils.formatQtdVariavel(p.qtd)
                           else if (p.qtd == 1.0 && hideSingleQty) " "
                           else numberFormat.format(p.qtd)
        if (withChildPrefix) sb.append(childLinePrefix(p))
        sb.append(qtyFormatted).append("  ").append(p.descricao).append(suffix).append(PosPrinter.LF)
    }

    /** Comentario del cliente, con `   > ` al principio de cada línea. */
    private fun appendComment(sb: StringBuilder, p: Pedidoext) {
        val c = p.comentario
        if (c.isNullOrEmpty()) return
        // Both CR/LF pair orders are normalised to PosPrinter.LF first, so each comment line after
        // a break gets its own "   > " prefix. A lone "\r" is not split.
        val s = "   > $c"
            .replace("\n\r", PosPrinter.LF)
            .replace("\r\n", PosPrinter.LF)
            .replace(PosPrinter.LF, PosPrinter.LF + "   > ")
        sb.append(s).append(PosPrinter.LF)
    }
}
