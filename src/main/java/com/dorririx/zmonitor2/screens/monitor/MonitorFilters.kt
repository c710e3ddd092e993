package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.util.Utils
import java.util.Calendar
import java.util.Date

/**
 * Dates in this year or earlier mean "no delivery date".
 */
private const val NO_DELIVERY_YEAR = 1900

/** Indica se a data de entrega é real (ano posterior a [NO_DELIVERY_YEAR]). */
fun hasEntrega(entrega: java.util.Date?): Boolean {
    if (entrega == null) return false
    // The year is read in the device's default time zone.
    val calendar = Calendar.getInstance().apply { time = entrega }
    return calendar.get(Calendar.YEAR) > NO_DELIVERY_YEAR
}

/**
 * FILTRO DA LISTA (núcleo puro): recebe a lista e filtra os pedidos a mostrar segundo as definições.
 */
fun filterOrders(
    rawPedidos: List<Pedido>,
    serverDate: Date,
    settings: MonitorSettings,
): List<Pedido> {
    val filteredListLocal = mutableListOf<Pedido>()

    for (ped in rawPedidos) {
        // 1. Filtro principal de Hoje
        if (settings.showOnlyToday) {
            // If the date check throws, the order is kept.
            try {
                val dataEntrega = ped.entrega
                // Exclui se tiver entrega prometida mas for noutro dia
                if (hasEntrega(dataEntrega)) {
                    val dataInicio = ped.inicio
                    // Both entrega and inicio must fall on the server's day. Orders without a real
                    // entrega pass whatever their inicio.
                    if (!Utils.isSameDay(dataEntrega, serverDate) || !Utils.isSameDay(dataInicio, serverDate)) {
                        continue
                    }
                }
            } catch (e: Exception) {
                // Em caso de erro, o pedido não é excluído por data
            }
        }

        // 2. Filtro pelas zonas selecionadas
        if (!settings.isZonaSelected(ped.zona)) continue

        // 3. Estratégia Principal
        if (settings.isTakeAway) {
            // Both strategies may change ped itself. filterTakeAwayOrder replaces pedidosext and
            // sets the counts even when the order is not shown.
            filterTakeAwayOrder(ped, settings, filteredListLocal)
        } else {
            filterNormalOrder(ped, settings, filteredListLocal)
        }
    }
    return filteredListLocal
}

/**
 * Conta os centros principais a partir das linhas: cada impressora distinta é um centro. Linhas não
 * principais, canceladas ou sem impressora não contam; um centro está pronto apenas se todas as suas
 * linhas estão prontas.
 */
fun countCentrosPrincipais(exts: List<Pedidoext>): CentrosPrincipais {
    // impressora distinta -> pronta (TRUE se todas as suas partes não-canceladas estão READY/DELIVERED/FINISHED)
    val porImpressora = LinkedHashMap<Int, Boolean>()
    exts.forEach { ext ->
        if (ext.tipoCentro != TipoCentro.PRIMARIO) return@forEach
        val status = ext.status
        if (status == OrderStatus.CANCELLED_POS || status == OrderStatus.CANCELLED_MON) return@forEach
        if (ext.impressora == 0) return@forEach
        val pronto = status == OrderStatus.READY || status == OrderStatus.DELIVERED || status == OrderStatus.FINISHED
        // Each printer starts as ready and becomes false for good on its first non-ready line.
        // Example: printer 3 with READY and IN_PROGRESS gives total 1, prontos 0.
        porImpressora[ext.impressora] = (porImpressora[ext.impressora] ?: true) && pronto
    }
    return CentrosPrincipais(
        prontos = porImpressora.values.count { it },
        total = porImpressora.size,
    )
}

/** Regra de correspondência TakeAway para um pedido. */
fun filterTakeAwayOrder(
    ped: Pedido,
    settings: MonitorSettings,
    output: MutableList<Pedido>,
) {
    val list = ped.pedidosext

    // Contagem de centros principais (total e prontos) a partir das linhas do pedido.
    val principais = countCentrosPrincipais(list)
    ped.centrosPrincipais = principais.total
    ped.centrosPrincipaisProntos = principais.prontos

    // 1. Manter apenas linhas principais (e informativas, se ativo), sem ID2 repetido
    val filteredExts = ArrayList<Pedidoext>()
    val seenImpressoras = mutableSetOf<Int>()
    for (ext in list) {
        val isPrincipal = ext.tipoCentro == TipoCentro.PRIMARIO
        val shouldShow = isPrincipal ||
            (settings.printersInTakeAway && ext.tipoCentro == TipoCentro.INFORMATIVO)

        if (shouldShow) {
            val id2 = ext.ID2
            // Only the first line for each ID2 is kept, including lines whose ID2 is 0 or
            // negative.
            if (seenImpressoras.add(id2)) {
                filteredExts.add(ext)
            }
        }
    }
    ped.pedidosext = filteredExts

    // 2. Calcula se deve ser exibido: precisa de uma linha principal não cancelada e ainda por concluir.
    // Se só houver informativas, não é exibido.
    var show = false
    // Informational lines never make the order shown; only a non-cancelled principal line can.
    if (filteredExts.isNotEmpty()) {
        for (ext in filteredExts) {
            val status = ext.status
            val isPrincipal = ext.tipoCentro == TipoCentro.PRIMARIO
            if (isPrincipal) {
                val isCancelled = status == OrderStatus.CANCELLED_POS || status == OrderStatus.CANCELLED_MON
                if (!isCancelled) {
                    // A principal line counts as done only when its status equals exactly the one
                    // this setting picks.
                    val isTal = if (settings.showUntilSetAllReady) {
                        status == OrderStatus.FINISHED
                    } else {
                        status == OrderStatus.DELIVERED
                    }
                    if (!isTal) {
                        show = true
                        break
                    }
                }
            }
        }
    }

    if (show) output.add(ped)
}

/**
 * Elegibilidade à entrega automática: nenhuma linha em curso e pelo menos uma pronta ou com
 * temporizador iniciado.
 */
fun isReadyForAutoDelivery(exts: List<Pedidoext>): Boolean {
    var hasImprimivel = false
    for (ext in exts) {
        val status = ext.status
        // Any IN_PROGRESS line rules the order out at once, even after READY lines. An empty list
        // gives false.
        if (status == OrderStatus.IN_PROGRESS) return false
        if (status == OrderStatus.READY || status == OrderStatus.STARTED_TIMER) hasImprimivel = true
    }
    return hasImprimivel
}

/** Regra de correspondência normal (não TakeAway) para um pedido. */
fun filterNormalOrder(
    ped: Pedido,
    settings: MonitorSettings,
    output: MutableList<Pedido>,
) {
    // Pedido cancelado que aguarda finalização: é sempre mostrado
    if (ped.isCancelledAndWaitingForFinalization(settings.showCancelledUntilDismissed)) {
        // This order skips the line checks below.
        output.add(ped)
        return
    }

    var inProgressFound = false
    for (ext in ped.pedidosext) {
        // Ignora linhas INFORMATIVAS
        if (ext.tipoCentro == TipoCentro.INFORMATIVO) continue

        val extSts = ext.status
        // Only non-informational lines that are IN_PROGRESS or STARTED_TIMER keep the order. An
        // order whose lines are all READY is left out.
        if (extSts == OrderStatus.IN_PROGRESS || extSts == OrderStatus.STARTED_TIMER) {
            inProgressFound = true
            break
        }
    }

    if (inProgressFound) {
        output.add(ped)
    }
}
