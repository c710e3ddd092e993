package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.util.Utils
import java.util.Date
import java.util.concurrent.TimeUnit

/** Lógica pura e testável do timer apresentado nos cartões de pedido. */
internal fun hasDeliveryDeadline(pedido: Pedido): Boolean =
    hasEntrega(pedido.entrega) && !pedido.entrega.before(pedido.fim)

/**
 * With a valid delivery date, the countdown runs to the delivery date instead of the order end.
 */
internal fun timerDeadline(pedido: Pedido): Date =
    if (hasDeliveryDeadline(pedido)) pedido.entrega else pedido.fim

internal fun computeTimerState(pedido: Pedido, serverDate: Date): TimerState {
    val end = timerDeadline(pedido)
    val start = pedido.inicio
    // Before a future start, with no delivery deadline, the card stays GREEN.
    if (isBeforeStart(pedido, start, serverDate)) return TimerState.GREEN
    val diff = Utils.timeDiff(end, serverDate)
    // A zero difference is GREEN here and gives empty text in computeTimerText.
    if (diff == 0L) return TimerState.GREEN
    return when {
        end.time < serverDate.time -> TimerState.RED
        // YELLOW once the time left is at most half the start-to-end span. For example, with start
        // 10:00 and end 10:40, it turns YELLOW from 10:20.
        diff <= Utils.timeDiff(start, end) / 2 -> TimerState.YELLOW
        else -> TimerState.GREEN
    }
}

internal fun computeTimerText(pedido: Pedido, serverDate: Date): String {
    if (isBeforeStart(pedido, pedido.inicio, serverDate)) return ""
    val dif = Utils.timeDiff(timerDeadline(pedido), serverDate)
    // Zero gives empty text, matching the GREEN case in computeTimerState.
    return if (dif == 0L) "" else formatDif(dif)
}

/** Formata uma duração em milissegundos para horas, minutos ou segundos. */
private fun formatDif(dif: Long): String {
    val hours = TimeUnit.MILLISECONDS.toHours(dif)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(dif - TimeUnit.HOURS.toMillis(hours))
    val seconds = TimeUnit.MILLISECONDS.toSeconds(
        dif - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes)
    )
    // Hours drop the seconds. For example, 3,725,000 ms gives "1h2m", and 125,000 ms gives "2m5s".
    return when {
        hours > 0 -> String.format("%dh%dm", hours, minutes)
        minutes > 0 -> String.format("%dm%ds", minutes, seconds)
        else -> String.format("%ds", seconds)
    }
}

/**
 * Timer de uma linha do cartão. Conta até o `getDataFim` da linha, tratando a linha
 * como um mini-pedido cujo início é `statusUpdated` (timer iniciado) ou o início do
 * pedido (em andamento). Retorna `null` se o estado não for em andamento/timer
 * iniciado, ou se o centro for informativo. `serverDate` é o relógio de referência.
 */
internal fun computeLineTimer(ext: Pedidoext, pedido: Pedido, serverDate: Date): LineTimer? {
    val st = ext.status
    // Timer states are checked first, so non-running lines return null even if informative.
    if (st != OrderStatus.IN_PROGRESS && st != OrderStatus.STARTED_TIMER) return null
    if (ext.tipoCentro == TipoCentro.INFORMATIVO) return null
    // A started timer counts from its own status change. A line in progress counts from the order
    // start.
    val start = if (st == OrderStatus.STARTED_TIMER) ext.statusUpdated else pedido.inicio
    val target = ext.getDataFim(start)
    val dif = Utils.timeDiff(target, serverDate)
    val state = when {
        target.time < serverDate.time -> TimerState.RED
        dif <= Utils.timeDiff(start, target) / 2 -> TimerState.YELLOW
        else -> TimerState.GREEN
    }
    // Unlike the card timer, a zero difference still gives text.
    return LineTimer(text = formatDif(dif), state = state)
}

private fun isBeforeStart(pedido: Pedido, start: Date, serverDate: Date): Boolean =
    !hasDeliveryDeadline(pedido) && start.after(serverDate)
