/*
 * Orders the monitor's list of Pedido in up to three passes. First, a comparator chosen by
 * settings.sortOrder sorts a copy of the list. Next, sortOrderLines reorders each order's
 * pedidosext in place. Finally, delivery orders can be moved to the front. The copy protects only
 * the outer list: the line reordering changes the caller's Pedido objects. remainingTime supplies
 * the line sort key, relative to serverDate rather than the device clock.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import java.util.Calendar
import java.util.Date

fun sortOrders(orders: List<Pedido>, serverDate: Date, settings: MonitorSettings): List<Pedido> {
    // The caller's list keeps its order, but the Pedido objects are shared with it.
    val result = orders.toMutableList()

    val comparator: Comparator<Pedido> = when (settings.sortOrder) {
        0 -> Comparator { a, b -> compareValues(a.numero, b.numero) }
        1 -> Comparator { a, b -> compareValues(b.numero, a.numero) }
        2 -> Comparator { a, b -> compareValues(a.mesa, b.mesa) }
        3 -> Comparator { a, b -> compareValues(b.mesa, a.mesa) }
        // A missing lastCentroDate counts as 0, so those orders lead in mode 4 and trail in mode
        // 5.
        4 -> Comparator { a, b ->
            compareValues(a.lastCentroDate?.time ?: 0L, b.lastCentroDate?.time ?: 0L)
        }
        5 -> Comparator { a, b ->
            compareValues(b.lastCentroDate?.time ?: 0L, a.lastCentroDate?.time ?: 0L)
        }
        // Example: with serverDate at 12:00, an order with fim 11:00 is late and goes before one
        // with fim 12:30. Two on-time orders compare by fim ascending. A missing fim is never late
        // and counts as 0, so it heads the on-time group.
        6 -> Comparator { a, b ->
            // Overdue orders always come first
            val aLate = a.fim?.before(serverDate) == true
            val bLate = b.fim?.before(serverDate) == true
            if (aLate != bLate) {
                if (aLate) -1 else 1
            } else {
                (a.fim?.time ?: 0L).compareTo(b.fim?.time ?: 0L)
            }
        }
        // Same as mode 6, but each group is ordered by fim descending, and late orders still come
        // first.
        7 -> Comparator { a, b ->
            // Overdue orders always come first
            val aLate = a.fim?.before(serverDate) == true
            val bLate = b.fim?.before(serverDate) == true
            if (aLate != bLate) {
                if (aLate) -1 else 1
            } else {
                (b.fim?.time ?: 0L).compareTo(a.fim?.time ?: 0L)
            }
        }
        8 -> Comparator { a, b ->
            compareValues(a.entregaLocalidade, b.entregaLocalidade)
        }
        else -> Comparator { a, b -> compareValues(a.numero, b.numero) }
    }

    // The sort is stable, so orders with equal keys keep their incoming order.
    result.sortWith(comparator)
    sortOrderLines(result, serverDate, settings)

    // This runs last, so the delivery grouping overrides the main sort order.
    if (settings.showDeliveryOnTop) {
        moveDeliveryOrdersToTop(result, settings)
    }

    return result
}

fun sortOrderLines(orders: List<Pedido>, serverDate: Date, settings: MonitorSettings) {
    when (settings.sortOrderLines) {
        // Mode 3 sorts lines by remaining time ascending and mode 4 descending. Any other mode
        // leaves line order as it is.
        3, 4 -> {
            val asc = settings.sortOrderLines == 3
            orders.forEach { pedido ->
                pedido.pedidosext.sortWith(Comparator { a, b ->
                    val timeA = remainingTime(a, pedido, serverDate)
                    val timeB = remainingTime(b, pedido, serverDate)
                    // compareTo is used instead of subtraction, so Long.MAX_VALUE keys cannot
                    // overflow. Lines that are not running sort last in mode 3 and first in mode
                    // 4.
                    if (asc) timeA.compareTo(timeB) else timeB.compareTo(timeA)
                })
                // This runs after the time sort, so informative lines end at the bottom whatever
                // their time.
                if (settings.showInfoOnBottom) {
                    moveInfoLinesToBottom(pedido.pedidosext)
                }
            }
        }
        else -> {
            if (settings.showInfoOnBottom) {
                orders.forEach { moveInfoLinesToBottom(it.pedidosext) }
            }
        }
    }
}

/**
 * A stable partition: each group keeps its relative order.
 */
fun moveInfoLinesToBottom(exts: MutableList<Pedidoext>) {
    val normalLines = mutableListOf<Pedidoext>()
    val infoLines = mutableListOf<Pedidoext>()

    exts.forEach { line ->
        if (line.tipoCentro == TipoCentro.INFORMATIVO) {
            infoLines.add(line)
        } else {
            normalLines.add(line)
        }
    }

    // The list is rewritten in place, so the Pedido keeps the same list instance.
    exts.clear()
    exts.addAll(normalLines)
    exts.addAll(infoLines)
}

/**
 * Returns the milliseconds from serverDate to the line's end. The value is negative once overdue,
 * and Long.MAX_VALUE for other statuses or when there is no end date.
 */
fun remainingTime(ext: Pedidoext, ped: Pedido, serverDate: Date): Long {
    val status = ext.status
    if (status != OrderStatus.IN_PROGRESS && status != OrderStatus.STARTED_TIMER) {
        return Long.MAX_VALUE
    }

    val endDate = if (status == OrderStatus.STARTED_TIMER) {
        // The end is statusUpdated plus the time-of-day fields of preparacao. Example: 10:00:00
        // plus 00:15:30 gives 10:15:30.
        val start = Calendar.getInstance().apply {
            time = ext.statusUpdated
        }
        val duration = Calendar.getInstance().apply {
            time = ext.preparacao ?: Date(0)
        }
        start.add(Calendar.HOUR_OF_DAY, duration.get(Calendar.HOUR_OF_DAY))
        start.add(Calendar.MINUTE, duration.get(Calendar.MINUTE))
        start.add(Calendar.SECOND, duration.get(Calendar.SECOND))
        start.time
    } else {
        // For IN_PROGRESS lines, the end comes from getDataFim, using the order's inicio.
        ext.getDataFim(ped.inicio)
    }

    return endDate?.time?.minus(serverDate.time) ?: Long.MAX_VALUE
}

fun moveDeliveryOrdersToTop(orders: MutableList<Pedido>, settings: MonitorSettings) {
    val withDelivery = mutableListOf<Pedido>()
    val withoutDelivery = mutableListOf<Pedido>()

    orders.forEach { pedido ->
        if (hasEntrega(pedido.entrega)) {
            withDelivery.add(pedido)
        } else {
            withoutDelivery.add(pedido)
        }
    }

    // With no delivery orders, the list is left exactly as sorted.
    if (withDelivery.isNotEmpty()) {
        // Sort mode 8 orders the delivery group by locality. Every other mode orders it by entrega
        // time ascending, with a missing time counted as 0. Orders without delivery keep their
        // earlier order.
        if (settings.sortOrder == 8) {
            withDelivery.sortWith(Comparator { a, b ->
                compareValues(a.entregaLocalidade, b.entregaLocalidade)
            })
        } else {
            withDelivery.sortWith(Comparator { a, b ->
                compareValues(a.entrega?.time ?: 0L, b.entrega?.time ?: 0L)
            })
        }

        orders.clear()
        orders.addAll(withDelivery)
        orders.addAll(withoutDelivery)
    }
}
