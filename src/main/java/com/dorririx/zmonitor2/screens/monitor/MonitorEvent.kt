/*
 * Defines the closed set of one-off events a monitor screen can emit: navigation targets, dialogs,
 * messages, and requests for service actions on orders. Because the interface is sealed, a `when`
 * over it can be exhaustive, so adding a case makes non-exhaustive consumers fail to compile until
 * they handle it. Payload-free cases are data objects, so each has a single instance.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.User

sealed interface MonitorEvent {
    /**
     * groupActions defaults to false, so callers that omit it get the same event as before the
     * flag existed.
     */
    data class NavigateToOrderDetail(
        val pedidoNum: Int,
        val pedidoImpressora: Int,
        val mesa: Int,
        val lugar: Int,
        val empregado: String,
        val observacoes: String,
        val waitingForFinalization: Boolean,
        val groupActions: Boolean = false
    ) : MonitorEvent
    data class NavigateToSetQty(val idCons: Int) : MonitorEvent
    data object NavigateToDesbloquear : MonitorEvent
    data object NavigateToRecuperar : MonitorEvent
    data object NavigateToSummary : MonitorEvent
    data object NavigateToSelectCentros : MonitorEvent
    data object NavigateToSettings : MonitorEvent
    data object NavigateToClientMonitor : MonitorEvent
    /**
     * ShowError and ShowToast carry identical payloads; only the type tells consumers which
     * presentation to use.
     */
    data class ShowError(val message: String) : MonitorEvent
    data class ShowToast(val message: String) : MonitorEvent
    data object ShowNewMessageDialog : MonitorEvent
    data object DismissMessageDialog : MonitorEvent
    data class ShowLoginDialog(val users: List<User>) : MonitorEvent
    data object ShowClearConfirmation : MonitorEvent
    data object ShowRestartConfirmation : MonitorEvent
    data object ShowRecoverDialog : MonitorEvent
    /**
     * operatorAction defaults to true unless a caller passes false explicitly.
     */
    data class RequestServiceReady(
        val pedidoNum: Int,
        val pedidoImpressora: Int,
        val pedidosext: ArrayList<Pedidoext>,
        val operatorAction: Boolean = true
    ) : MonitorEvent
    /**
     * Carries whole Pedido objects rather than order numbers.
     */
    data class RequestServiceReadyGroup(
        val orders: List<Pedido>
    ) : MonitorEvent
    data class RequestServiceLinesReady(
        val pedidoNum: Int,
        val pedidoImpressora: Int,
        val pedidosext: ArrayList<Pedidoext>
    ) : MonitorEvent
    data class RequestServiceTransfer(
        val pedidoImpressora: Int,
        val pedidosext: ArrayList<Pedidoext>
    ) : MonitorEvent
    data class RequestServiceTransferGroup(
        val pedidoImpressora: Int,
        val pedidosext: ArrayList<Pedidoext>
    ) : MonitorEvent
    /**
     * A finish request needs only an order number and printer; delivered defaults to false and
     * pedidosext to a new empty ArrayList per instance.
     */
    data class RequestServiceFinish(
        val pedidoNum: Int,
        val pedidoImpressora: Int,
        val delivered: Boolean = false,
        val pedidosext: ArrayList<Pedidoext> = ArrayList()
    ) : MonitorEvent
}
