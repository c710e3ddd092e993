/*
 * Converts a Pedido into an Order. Readiness and the ready time come from the statuses of its
 * lines, and the delivery deadline comes from its last status update. The grouping type picks the
 * displayed number, which is then cut to its last maxIdLength characters.
 */
@file:JvmName("OrderKt")

package com.dorririx.zmonitor2.screens.customerOrder

import com.dorririx.zmonitor2.model.GroupByType
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.util.Utils

// Status update times at or below this value are ignored when computing readyAt
private const val MIN_VALID_STATUS_UPDATED_MILLIS = 0L

fun Pedido.toOrder(
    groupByType: GroupByType,
    maxIdLength: Int,
    deliveryTimerMinutes: Long = 0L,
    requireAllLinesReady: Boolean = false
): Order {
    val readyLines = pedidosext.filter { it.status == OrderStatus.READY }
    val partiallyPrepared = readyLines.isEmpty()
    // Unless every relevant line must be concluded, the order counts as ready once any line is
    // READY or any is DELIVERED.
    val isReady =
        if (requireAllLinesReady) allRelevantLinesConcluded()
        else !partiallyPrepared || pedidosext.any { it.status == OrderStatus.DELIVERED }
    // Latest update time among READY lines, skipping times of zero or below; null when no READY
    // line has such a time.
    val lastUpdatedTime = readyLines
        .map { it.statusUpdated.time }
        .filter { it > MIN_VALID_STATUS_UPDATED_MILLIS }
        .maxOrNull()

    val integratorLabel =
        if (groupByType == GroupByType.EXTERNAL_ID && integrador.isNotBlank()) {
            integrador
        } else {
            null
        }

    // A 5-minute timer adds 300000 to the time of the last status update; the result is null if
    // that update is absent or the timer is 0 or below.
    val deliveryExpiry = if (deliveryTimerMinutes > 0) {
        lastStatusUpdate?.let {it.time + deliveryTimerMinutes * 60_000}
    } else {
        null
    }

    val id = Numero.toString()
    val displayedNumber = when (groupByType) {
        GroupByType.ORDER_NUMBER ->
            limitIfNeeded(Numero.toString(), maxIdLength)
        GroupByType.TABLE_NUMBER ->
            limitIfNeeded(if (!id_externo.isNullOrEmpty()) id_externo else Utils.getMesaNumber(Mesa).toString(), maxIdLength)
        GroupByType.EXTERNAL_ID ->
            limitIfNeeded(if (!id_externo.isNullOrEmpty()) id_externo else Numero.toString(), maxIdLength)
    }

    return Order(
        id = id,
        displayedNumber = displayedNumber,
        partialPrepared = false,
        isReady = isReady,
        integratorLabel = integratorLabel,
        deliveryExpiryTime = deliveryExpiry,
        readyAt = lastUpdatedTime
    )
}

/**
 * Keeps the trailing characters, so "12345" with a limit of 3 gives "345"; a limit of 0 or below
 * leaves the value whole.
 */
private fun limitIfNeeded(value: String, maxIdLength: Int): String =
    if (maxIdLength > 0 && value.length > maxIdLength) value.takeLast(maxIdLength) else value
