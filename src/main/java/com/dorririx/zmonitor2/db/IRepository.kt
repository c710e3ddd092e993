package com.dorririx.zmonitor2.db

import android.content.Context
import com.dorririx.zmonitor2.model.CentroMessage
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.ConfigProfile
import com.dorririx.zmonitor2.model.Esgotado
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.PrepSheet
import com.dorririx.zmonitor2.model.User
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.model.ZsroiOrder
import java.util.Date

/**
 * Defines the data contract between the rest of the application and the data source.
 * All database communications go through an implementation of this interface.
 */
interface IRepository {

    /**
     * Event codes for order table events. The values are not consecutive, so they must be matched
     * one by one, never treated as a range.
     */
    companion object {
        const val TABLE_EVENT_TRANSFER_ORDER = 3
        const val TABLE_EVENT_ORDER_READY = 6
        const val TABLE_EVENT_ORDER_DELIVERED = 9
        const val TABLE_EVENT_ORDER_CANCELLED = 10
        const val TABLE_EVENT_ORDER_RECOVERED = 11
        const val TABLE_EVENT_ORDER_FINISHED = 12
    }

    /**
     * Loads the configurations.
     */
    fun getConfigs()

    /**
     * Fetches orders ready for recovery.
     */
    fun getPedidosRecuperar(): List<Pedido>

    /**
     * Fetches orders ready for recovery specifically for Take-Away orders.
     */
    fun getPedidosRecuperarTakeAway(): List<Pedido>

    /**
     * Fetches the Take-Away orders.
     * @param usePrinters use the printers (production centers)
     * @param groupByMesa group the orders by table
     */
    fun getPedidosTakeAway(usePrinters: Boolean, groupByMesa: Boolean): List<Pedido>

    /**
     * Fetches the detailed items (line items) for a specific order.
     */
    fun getExtsFromNumero(numero: Int): List<Pedidoext>

    /**
     * Fetches the zones available in the system.
     */
    fun getZonas(): List<Zona>

    /**
     * Fetches the users.
     */
    fun getUtilizadores(): List<User>

    /**
     * Fetches production centers (e.g., Kitchen, Bar) configurations.
     */
    fun getCentros(): List<CentroProducao>

    /**
     * Fetches the preparation sheet for a product.
     */
    fun getPrepSheet(codigo: Int): PrepSheet?

    /**
     * Marks an order as "Ready".
     */
    fun setPedidoPronto(pedidoNum: Int, numImpressora: Int)

    /**
     * Bulk updates multiple order lines to "Ready" at once.
     */
    fun setLinhaPronta(pedidos: List<Pedidoext>)

    /**
     * Bulk updates multiple order lines from Take-Away to "Delivered"/"Finished".
     */
    fun setLinhaEntregueTakeAway(pedidos: List<Pedidoext>, deliveryStatus: OrderStatus)

    /**
     * Marks order lines as "Started" in the production line.
     */
    fun setLinhaIniciada(pedidos: List<Pedidoext>)

    /**
     * Marks a Take-Away order as delivered.
     */
    fun setPedidoEntregueTakeAway(pedidoNum: Int, numImpressora: Int)

    /**
     * Finalizes order preparation.
     */
    fun finalizarPedido(pedidoNum: Int, numImpressora: Int)

    /**
     * Bulk finalize of lines.
     */
    fun finalizarLinha(pedidos: List<Pedidoext>)

    /**
     * Cancels the entire order.
     */
    fun cancelPedido(pedidoNum: Int, numImpressora: Int)

    /**
     * Bulk cancel of lines.
     */
    fun cancelLinha(pedidos: List<Pedidoext>)

    /**
     * Recovers an order.
     */
    fun recuperarPedido(pedidoNum: Int, numImpressora: Int)

    /**
     * Bulk recovery of lines.
     */
    fun recuperarLinha(pedidos: List<Pedidoext>)

    /**
     * Transfers the production of an order or group of lines to a different center.
     */
    fun transferirPedido(
        pedidoNum: Int,
        toImpressora: Int,
        pedidos: List<Pedidoext>,
        onlyChecked: Boolean
    )

    /**
     * Transfers order lines to another production center.
     */
    fun transferOrderLine(orderLine: List<Pedidoext>, productionCenterDestiny: Int)

    /**
     * Line-level events. Each takes the list of lines involved rather than an order number.
     */
    fun orderLineReady(orderLine: List<Pedidoext>)
    fun orderLineDelivered(orderLine: List<Pedidoext>)
    fun orderLineCancelled(orderLine: List<Pedidoext>)
    fun orderLineRecovered(orderLine: List<Pedidoext>)
    fun orderLineFinished(orderLine: List<Pedidoext>)

    /**
     * Returns the active orders.
     */
    fun getPedidosActivos(): List<Pedido>

    /**
     * Checks whether there are changes since the last read.
     */
    fun hasChanges(allPrinters: Boolean): Boolean

    /**
     * Tells whether the last sync failed, as opposed to returning an empty,
     * complete snapshot. The default is false.
     */
    fun lastSyncFailed(): Boolean = false

    /**
     * Forces a reload.
     */
    fun forceReload()

    /**
     * Connects to the data source.
     */
    fun connect(context: Context): Boolean

    /**
     * Closes the connection.
     */
    fun closeConnection()

    /**
     * Nullable. Callers must cope with no server date being available.
     */
    fun getServerDate(): Date?

    fun setConsumptionQty(id: Int, qty: Double)
    fun clearPedidos()

    /**
     * Loads demo orders. Optional: only providers that support it override
     * both methods; the default is a no-op.
     */
    fun injectMockOrders() {}
    /**
     * The default is a no-op. Override it together with injectMockOrders so that injected demo
     * orders can be removed again.
     */
    fun clearMockOrders() {}

    fun isConnected(): Boolean

    fun listConfigProfiles(): List<ConfigProfile>?

    /**
     * Nullable. Callers must handle a null result for the given id.
     */
    fun getConfigProfileContent(id: Int): String?

    fun deleteConfigProfile(id: Int): Boolean

    /**
     * Callers should check the returned Boolean to see whether the profile was saved.
     */
    fun saveConfigProfile(nome: String, descricao: String?, conteudo: String, versaoApp: String): Boolean

    fun hasKioskSmsSupport(): Boolean

    /**
     * OrderActions calls this once per distinct order number, inside a catch, so a failure here is
     * logged and not raised to its caller.
     */
    fun enqueueKioskSmsEvent(numero: Int, evento: String, codigo: String): Boolean

    fun isZsroiIntegrationActive(): Boolean

    fun hasZsroiInvoiceStatus(): Boolean

    /**
     * A null result makes OrderActions abort the ZSROI action before the order lookup or any
     * invoice request.
     */
    fun getZsroiAuthHash(): String?

    fun getZsroiOrder(pickUpCode: String?): ZsroiOrder?

    fun requestZsroiInvoice(appOrderId: String?)

    /**
     * OrderActions passes the action's localStatus here, and only after the ZSROI call has
     * succeeded.
     */
    fun setZsroiOrderStatus(appOrderId: String?, status: Int)

    fun getSuspensos(mesa: Int, lugar: Int, centro: Int): String
    fun getEsgotados(): List<com.dorririx.zmonitor2.model.Esgotado>
    fun desbloquearEsgotado(esgotados: List<com.dorririx.zmonitor2.model.Esgotado>)
    fun setProdutoEsgotado(pedidos: List<Pedidoext>)

    fun sendMessage(centros: List<Int>, texto: String, origem: String?, terminalId: String): Boolean

    fun getPendingMessages(centros: List<Int>, terminalId: String): List<CentroMessage>

    fun markMessageRead(mensagemId: String, terminalId: String): Boolean

    fun purgeOldMessages()

}
