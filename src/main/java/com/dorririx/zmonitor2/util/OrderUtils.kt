package com.dorririx.zmonitor2.util

import android.util.Log

import com.dorririx.zmonitor2.model.Esgotado
import com.dorririx.zmonitor2.model.Order
import com.dorririx.zmonitor2.model.OrderDelete
import com.dorririx.zmonitor2.model.OrderLine
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.Pending
import com.dorririx.zmonitor2.model.StaticData
import com.dorririx.zmonitor2.model.TipoCentro

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * OrderUtils converts between REST/DB objects (Order, OrderLine) and UI objects (Pedido, Pedidoext).
 */
object OrderUtils
{
    private const val TAG = "OrderUtils"

    // One SimpleDateFormat instance per thread
    private val DATE_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            // The default locale is read once per thread, on first use.
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        }
    }

    @JvmStatic
    val dateFormat: SimpleDateFormat
        get() = DATE_FORMAT.get()!!

    /**
     * Convert Order (REST/DB) to Pedido (UI)
     *
     * @param order Order object from REST or DB
     * @param suspensos Optional list of Pending orders to link to pedidoexts
     * @param sd Optional StaticData for employee name lookup
     * @return Pedido object for UI, or null if order is null or conversion fails
     */
    fun OrderToPedido(order: Order?, suspensos: List<Pending>?, sd: StaticData?): Pedido? {
        if (order == null) {
            return null
        }

        // Any exception is logged and gives null, so OrdersToPedidos drops that order.
        try {
            val pedido = Pedido()

            pedido.id_externo = order.id_externo
            pedido.integrador = order.integrador ?: ""
            pedido.nomeCliente = order.nome_cliente
            pedido.contactoCliente = order.contacto_cliente
            pedido.entregaMorada = order.entrega_morada
            pedido.entregaLocalidade = order.entrega_localidade
            pedido.referenciaEncomenda = order.referencia_encomenda
            pedido.nomeMesa = order.nome_mesa
            // Null numeric fields default to 0. Strings and dates stay null.
            pedido.numero = order.numero ?: 0
            pedido.setData(order.data)
            // inicio and fim must be set before the lines are converted, because
            // OrderLinesToPedidoexts reads inicio and may overwrite fim.
            pedido.setInicio(order.inicio)
            pedido.setFim(order.fim)
            pedido.mesa = order.mesa ?: 0
            pedido.lugar = order.lugar ?: 0
            pedido.empregado = order.emp ?: 0
            pedido.urgente = order.urgente ?: 0
            pedido.setEntrega(order.entrega)
            pedido.impressora = order.impressora ?: 0
            // Lookup employee name from staticData
            pedido.nomeEmpregado = sd?.getNomeEmpregado(pedido.empregado) ?: ""
            pedido.mesaAssociada = order.mesa_associada ?: 0
            pedido.observacoes = order.obs

            // Convert order lines to pedidosext with suspended order tracking
            pedido.pedidosext = OrderLinesToPedidoexts(pedido, order.exts, suspensos)

            // Extract derived properties from first Pedidoext
            if (pedido.pedidosext!!.isNotEmpty()) {
                // Table group, people count and zone come from the first line only. With no lines
                // they keep the Pedido defaults.
                pedido.setLastCentroDate(pedido.oldestCentroDate)
                pedido.mesaGrupo = pedido.pedidosext!![0].mesagrupo
                pedido.pessoas = pedido.pedidosext!![0].pessoas
                pedido.zona = pedido.pedidosext!![0].zona
            }

            // Lookup Kiosk info
            val kioskOrder = Global.KioskOrders[pedido.numero]
            // Kiosk data is matched by order number.
            if (kioskOrder != null) {
                pedido.kioskPickupCode = kioskOrder.pickupCode
                pedido.kioskPhone = kioskOrder.phone
            }

            // Override zones for special integrators (dine-in, takeout)
            if (Utils.isZSROIDineIn(pedido.mesa, pedido.integrador)) {
                // These overrides run last, so -5 and -6 replace any zone taken from the lines.
                pedido.zona = -5
            } else if (Utils.isZSROITakeOut(pedido.mesa, pedido.integrador)) {
                pedido.zona = -6
            }

            return pedido

        } catch (e: Exception) {
            Log.e(TAG, "Error converting Order to Pedido", e)
            return null
        }
    }

    /**
     * Convert OrderLine (REST/DB) to Pedidoext (UI)
     *
     * @param parent Parent Pedido
     * @param line OrderLine object from REST or DB
     * @param suspensos List of Pending orders (not used here)
     * @return Pedidoext object for UI, or null if line is null or conversion fails
     */
    fun OrderLineToPedidoext(
        parent: Pedido,
        line: OrderLine?,
        @Suppress("UNUSED_PARAMETER") suspensos: List<Pending>?
    ): Pedidoext? {
        if (line == null) {
            return null
        }

        try {
            val pedidoext = Pedidoext()

            pedidoext.ID = line.id ?: 0
            pedidoext.numero = line.numero ?: 0
            pedidoext.mesa = line.mesa ?: 0
            pedidoext.lugar = line.lugar ?: 0
            pedidoext.setData(line.data)
            pedidoext.codigo = line.codigo ?: 0
            // Depends on codigo, so codigo must be assigned before this line.
            pedidoext.hasPrepSheet = Global.PrepSheetCodes.contains(pedidoext.codigo)
            pedidoext.descricao = line.descricao
            pedidoext.qtd = line.qtd
            pedidoext.idCons = line.id_cons ?: 0
            pedidoext.qtdCons = line.qtd_cons
            pedidoext.comentario = line.comentario
            // A missing status or tipo_centro is mapped as 0.
            pedidoext.status = OrderStatus.getStatus(line.status ?: 0)
            pedidoext.obs = line.obs ?: 0
            pedidoext.ID2 = line.id2 ?: 0
            pedidoext.impressora = line.impressora ?: 0
            pedidoext.parentId = line.parentId ?: 0
            pedidoext.parentDesc = line.parentDesc
            pedidoext.parentImpressora = line.parentImpressora ?: 0
            pedidoext.setStatusUpdated(line.status_updated)
            pedidoext.setLastUpdate(line.lastupdate)
            pedidoext.setLastCenterTransferDate(line.last_centro_date)
            pedidoext.setLastTransferDate(line.last_transfer_date)
            pedidoext.lastTransferMesa = line.last_transfer_mesa ?: 0
            pedidoext.lastTransferLugar = line.last_transfer_lugar ?: 0
            pedidoext.ordemPedido = line.ordempedido ?: 0
            pedidoext.ordemPedidoDescricao = line.ordempedido_descricao ?: ""
            pedidoext.balanca = line.balanca ?: 0
            pedidoext.codOrigem = line.codOrigem ?: 0
            pedidoext.tipoCentro = TipoCentro.getTipo(line.tipo_centro ?: 0)
            pedidoext.zona = line.zona ?: 0
            pedidoext.pessoas = line.pessoas ?: 0
            pedidoext.mesagrupo = line.mesagrupo ?: 0
            pedidoext.centro_primario = line.primario ?: 0
            pedidoext.setPreparacao(line.preparacao)

            // Suspended order tracking (set by caller after conversion)
            pedidoext.suspensos = 0

            return pedidoext

        } catch (e: Exception) {
            Log.e(TAG, "Error converting OrderLine to Pedidoext", e)
            return null
        }
    }

    /**
     * Convert list of Orders to list of Pedidos
     */
    fun OrdersToPedidos(orders: List<Order>?, suspensos: List<Pending>?, sd: StaticData?): ArrayList<Pedido> {
        val result = ArrayList<Pedido>()
        // Null and empty input both give a new, empty, mutable list.
        if (orders == null || orders.isEmpty()) {
            return result
        }

        for (order in orders) {
            val pedido = OrderToPedido(order, suspensos, sd)
            if (pedido != null) {
                result.add(pedido)
            }
        }

        return result
    }

    /**
     * Convert list of OrderLines to list of Pedidoexts
     * Also handles sort-date calculation and suspended order tracking
     */
    fun OrderLinesToPedidoexts(parent: Pedido, lines: List<OrderLine>?, suspensos: List<Pending>?): ArrayList<Pedidoext> {
        val result = ArrayList<Pedidoext>()
        if (lines == null || lines.isEmpty()) {
            return result
        }

        // Build map for suspended order tracking (printer|mesa|lugar -> count)
        val suspendedMap = HashMap<String, Int>()
        if (suspensos != null && !suspensos.isEmpty()) {
            for (pending in suspensos) {
                // Example: printer 3, table 12, seat 0 gives the key "3|12|0". Each Pending with
                // that key adds 1 to its count.
                val key = pending.impressora.toString() + "|" + pending.mesa + "|" + pending.lugar
                val count = suspendedMap[key]
                suspendedMap[key] = (count ?: 0) + 1
            }
        }

        // minDate starts at inicio and only moves later. maxDate starts at fim and only moves
        // earlier.
        var minDate = parent.inicio
        var maxDate = parent.fim

        for (line in lines) {
            val pedidoext = OrderLineToPedidoext(parent, line, suspensos)
            if (pedidoext != null) {
                // Set suspended order count from map
                if (suspendedMap.isNotEmpty()) {
                    val key = pedidoext.impressora.toString() + "|" + pedidoext.mesa + "|" + pedidoext.lugar
                    val suspendedCount = suspendedMap[key]
                    pedidoext.suspensos = suspendedCount ?: 0
                }

                result.add(pedidoext)

                // Track preparation dates for sort orders 6 and 7 (only lines in progress, not informative)
                if ((Global.SortOrder == 6 || Global.SortOrder == 7) &&
                    pedidoext.status == OrderStatus.IN_PROGRESS &&
                    pedidoext.tipoCentro != TipoCentro.INFORMATIVO)
                {
                    // The preparation time is added to the order start, and addTime's result is
                    // asserted non-null. A bound whose starting value is null is never moved.
                    val prepDate = Utils.addTime(parent.inicio, pedidoext.preparacao)
                    // Example: lines finishing at 12:10 and 12:25 with fim 12:30. Sort 7 sets fim
                    // to 12:25, and sort 6 sets it to 12:10.
                    if (minDate != null && prepDate!!.after(minDate)) {
                        minDate = prepDate
                    }
                    if (maxDate != null && prepDate!!.before(maxDate)) {
                        maxDate = prepDate
                    }
                }
            }
        }

        // Update parent end date for sort orders 6 and 7
        if (Global.SortOrder == 6 && maxDate != null) {
            // This rewrites fim on the caller's Pedido in the "yyyy-MM-dd HH:mm:ss" pattern.
            // Global.SortOrder is read again here, not captured once.
            parent.setFim(dateFormat.format(maxDate))
        }
        if (Global.SortOrder == 7 && minDate != null) {
            parent.setFim(dateFormat.format(minDate))
        }

        return result
    }

    /**
     * Container class for orders and order lines fetched from REST or DB
     */
    class AllOrders {
        /**
         * Copy-on-write lists let readers iterate a snapshot while another thread replaces or
         * appends.
         */
        @JvmField var orders: CopyOnWriteArrayList<Order>? = null
        @JvmField var orderlines: CopyOnWriteArrayList<OrderLine>? = null
    }

    /**
     * Container class for pending/suspended orders
     */
    class AllPending {
        @JvmField var pending: CopyOnWriteArrayList<Pending>? = null
    }

    /**
     * Container class for deleted orders
     */
    class AllDelete {
        @JvmField var orders: CopyOnWriteArrayList<OrderDelete>? = null
    }

    /**
     * Container class for sold-out items
     */
    class AllSoldOut {
        @JvmField var soldout: CopyOnWriteArrayList<Esgotado>? = null
    }
}
