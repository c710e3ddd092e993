/*
 * Defines the closed set of events for the order detail screen. Request events carry a pedidoNum,
 * a pedidoImpressora value and Pedidoext lists, or Pedido lists for group actions, while the rest
 * carry a message, dialog choices or nothing. Since the interface is sealed, a when over it can be
 * exhaustive without an else.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext

sealed interface OrderDetailEvent {
    data class RequestLinesReady(
        val pedidoNum: Int,
        val pedidoImpressora: Int,
        val pedidosext: ArrayList<Pedidoext>
    ) : OrderDetailEvent

    /**
     * Group variants take whole Pedido objects in place of one pedidoNum and pedidoImpressora
     * pair.
     */
    data class RequestLinesReadyGroup(
        val orders: List<Pedido>,
        val pedidosext: ArrayList<Pedidoext>
    ) : OrderDetailEvent

    data class RequestServiceDelete(
        val pedidoNum: Int,
        val pedidoImpressora: Int
    ) : OrderDetailEvent

    data class RequestServiceDeleteGroup(
        val orders: List<Pedido>
    ) : OrderDetailEvent

    data class RequestServicePrint(
        val pedidoNum: Int,
        val pedidosext: ArrayList<Pedidoext>
    ) : OrderDetailEvent

    data class RequestServiceReady(
        val pedidoNum: Int,
        val pedidoImpressora: Int,
        val pedidosext: ArrayList<Pedidoext>
    ) : OrderDetailEvent

    data class RequestServiceReadyGroup(
        val orders: List<Pedido>
    ) : OrderDetailEvent

    /**
     * Its defaults let it be built from the two numbers alone, giving delivered false and a new
     * empty list.
     */
    data class RequestServiceFinish(
        val pedidoNum: Int,
        val pedidoImpressora: Int,
        val delivered: Boolean = false,
        val pedidosext: ArrayList<Pedidoext> = arrayListOf()
    ) : OrderDetailEvent

    /**
     * It has no pedidoNum, unlike the other single-order requests, and adds centroCode.
     */
    data class RequestServiceTransfer(
        val pedidoImpressora: Int,
        val pedidosext: ArrayList<Pedidoext>,
        val centroCode: Int
    ) : OrderDetailEvent

    data class ShowTransferDialog(val centers: List<Pair<Int, String>>) : OrderDetailEvent

    data class ShowToast(val message: String) : OrderDetailEvent

    data class ShowError(val message: String) : OrderDetailEvent

    data class ShowNoItemsSelected(val message: String) : OrderDetailEvent

    data object NavigateBack : OrderDetailEvent
}
