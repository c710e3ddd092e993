/*
 * Immutable state for the order monitor screen, plus helpers that group orders by table and seat.
 * groupOrdersByTable merges orders in one pass and keeps the order in which groups first appear.
 * It then marks each group as single-printer or not and picks one display color for it.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.CentroMessage
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.KeyBindings
import java.util.Date

/**
 * Every field has a default, so a bare MonitorUiState() is a valid loading state, and changes are
 * made with copy().
 */
data class MonitorUiState(
    val orders: List<Pedido> = emptyList(),
    val connectionStatus: ConnectionStatus = ConnectionStatus.LOADING,
    val serverDate: Date = Date(),
    val backgroundLogoPath: String? = null,
    val numColumns: Int = 4,
    val isTakeAway: Boolean = false,
    val readOnly: Boolean = false,
    val isDemoMode: Boolean = false,
    val selectedCentros: List<CentroProducao> = emptyList(),
    val allCentros: List<CentroProducao> = emptyList(),
    val selectedZonas: List<Zona> = emptyList(),
    val allZonas: List<Zona> = emptyList(),
    val showSummaryPanel: Boolean = false,
    val allowRecover: Boolean = true,
    val allowChangeCentros: Boolean = false,
    val allowClear: Boolean = true,
    val allowSendMessages: Boolean = false,
    val pendingMessage: CentroMessage? = null,
    // Null = nenhum.
    val prepSheet: PrepSheetPanel? = null,
    val suspended: SuspendedPanel? = null,
    val groupByOrder: Int = 0,
    val tableGroupActions: Boolean = false,
    val sortOrder: Int = 0,
    val layoutMode: GridLayoutMode = GridLayoutMode.FIXED_GRID,
    val displayPrefs: DisplayPreferences = DisplayPreferences(),
    val keyboardNavigation: Boolean = false,
    val keyBindings: KeyBindings = KeyBindings.DEFAULT,
)

/** Todas as linhas não-vazias de [texto], na ordem em que surgem; as começadas por tab levam a marca a true. */
fun suspendedLines(texto: String): List<SuspendedLine> =
    texto.lineSequence()
        .filter { it.isNotBlank() }
        .map { line ->
            if (line.startsWith("\t")) SuspendedLine(line.trim().removePrefix("*").trim(), true)
            else SuspendedLine(line.trim())
        }
        .toList()

/** Pedidos de [orders] com a mesma mesa e lugar do [pedido]; só o próprio [pedido] se não tiver mesa. */
fun tableGroupOf(orders: List<Pedido>, pedido: Pedido): List<Pedido> {
    if (pedido.mesa <= 0) return listOf(pedido)
    val group = orders.filter { it.mesa == pedido.mesa && it.lugar == pedido.lugar }
    // The filter only matches orders inside the list, so a pedido absent from orders comes back
    // alone rather than as a group that omits it.
    return if (pedido in group) group else listOf(pedido)
}

/** Agrupa os pedidos por mesa e lugar; pedidos sem mesa ficam cada um no seu grupo. */
fun groupOrdersByTable(orders: List<Pedido>): List<TableGroup> {
    data class MutableTable(val mesa: Int, val lugar: Int, val orders: MutableList<Pedido> = mutableListOf())

    val groups = mutableListOf<MutableTable>()
    for (pedido in orders) {
        /**
         * Orders with mesa 0 or below never match, so each one opens its own group. The lookup is
         * linear over the groups built so far.
         */
        val existing = if (pedido.mesa > 0) groups.firstOrNull { it.mesa == pedido.mesa && it.lugar == pedido.lugar } else null
        if (existing != null) {
            existing.orders.add(pedido)
        } else {
            groups.add(MutableTable(pedido.mesa, pedido.lugar, mutableListOf(pedido)))
        }
    }

    return groups.map { g ->
        var uniqueImpressora = 0
        var isUni = true
        for (o in g.orders) {
            val imp = o.impressora
            // A printer of 0 is ignored. For printers 0, 3, 3 the group stays single with 3, while
            // 3, 0, 5 makes isUni false for good.
            if (uniqueImpressora != 0 && imp != 0 && imp != uniqueImpressora) isUni = false
            if (imp != 0) uniqueImpressora = imp
        }

        var centroColor: String? = null
        // A color is set only for single-printer groups; mixed groups get null.
        if (isUni && g.orders.isNotEmpty()) {
            val firstOrder = g.orders[0]
            centroColor = firstOrder.centroColor
            // The first order's own color comes first. Otherwise the global lookup uses its
            // printer, then the printer of its first pedidosext entry, or 0 if there is none.
            if (centroColor == null) {
                centroColor = Global.getCentroColor(firstOrder.impressora)
                    ?: Global.getCentroColor(firstOrder.pedidosext?.firstOrNull()?.impressora ?: 0)
            }
        }

        TableGroup(g.mesa, g.lugar, isUni, centroColor, g.orders)
    }
}
