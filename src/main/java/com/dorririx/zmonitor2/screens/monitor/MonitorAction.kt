/*
 * Defines the closed set of actions the monitor screen can raise. Actions that need context are
 * data classes carrying a Pedido, a Pedidoext or both, and the rest are singleton data objects.
 * Because the interface is sealed, a when over MonitorAction can be checked for exhaustiveness.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext

sealed interface MonitorAction {
    data class OrderClicked(val pedido: Pedido) : MonitorAction
    data class QtyClicked(val ext: Pedidoext) : MonitorAction
    data class ReadyClicked(val pedido: Pedido) : MonitorAction
    data class CancelClicked(val pedido: Pedido) : MonitorAction
    data class PrepSheetClicked(val ext: Pedidoext) : MonitorAction
    data class SuspendedClicked(val pedido: Pedido, val ext: Pedidoext) : MonitorAction
    /**
     * Carries the whole ArrayList besides the clicked Pedidoext. Data class equality compares the
     * list contents, so two actions with equal lists compare equal.
     */
    data class LineTimerClicked(val ext: Pedidoext, val allExts: ArrayList<Pedidoext>) : MonitorAction
    data class StartProductionClicked(val ext: Pedidoext, val allExts: ArrayList<Pedidoext>) : MonitorAction
    data class TransferClicked(val pedido: Pedido) : MonitorAction
    data object ToggleSummaryPanel : MonitorAction
    data object ClearOrders : MonitorAction
    data object ClosePrepSheet : MonitorAction
    data object CloseSuspended : MonitorAction
    data object OpenSettings : MonitorAction
    data object OpenSelectCentros : MonitorAction
    data object OpenDesbloquear : MonitorAction
    data object OpenSummary : MonitorAction
    data object OpenNewMessage : MonitorAction
    data object OpenClientMonitor : MonitorAction
    data object OpenRecuperar : MonitorAction
    data object RestartApp : MonitorAction
    data class ConfirmMessage(val mensagemId: String) : MonitorAction
    /**
     * Holds the target centros as Ints plus the text. Nothing here rejects an empty list or an
     * empty text.
     */
    data class SendMessage(val centros: List<Int>, val texto: String) : MonitorAction
}
