package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext

/*
 * Compara sucessivos snapshots do monitor (poll a poll) e classifica o que mudou
 * (ver [MonitorChangeKind]).
 */

/** Constrói o identificador estável de uma linha; 0/negativo significa "sem identidade sintética". */
private fun identityOf(ext: Pedidoext): LineIdentity? =
    if (ext.ID2 <= 0) null
    else LineIdentity(ext.ID2, ext.impressora, ext.tipoCentro.tipo)

/** Chave de pedido (numero, impressora), condensada num único Long. */
private fun orderKey(numero: Int, impressora: Int): Long =
    (numero.toLong() shl 32) or (impressora.toLong() and 0xFFFFFFFFL)

/** Constrói o snapshot a partir de uma lista de pedidos já parseada. */
fun snapshotOf(pedidos: List<Pedido>): MonitorSnapshot {
    // Keys pack numero and impressora into one Long. If two orders share both, the later order's
    // line IDs replace the earlier ones.
    val orders = HashMap<Long, List<Int>>(pedidos.size)
    val lines = HashMap<Int, LineState>()
    // Chave estável de linha -> estado; usada para detetar que uma linha com outro ID
    // afinal é a mesma, independentemente do seu status.
    val identities = HashMap<LineIdentity, LineState>()
    pedidos.forEach { ped ->
        orders[orderKey(ped.numero, ped.impressora)] = ped.pedidosext.map { ext ->
            val state = LineState(ext.status, ext.hashCode(), identityOf(ext))
            // Lines are keyed by ID across all orders, so a repeated ID keeps only the last line's
            // state.
            lines[ext.ID] = state
            // Only lines with ID2 > 0 get an identity; a repeated identity keeps the last state.
            state.identity?.let { identities[it] = state }
            ext.ID
        }
    }
    return MonitorSnapshot(orders, lines, identities)
}

/** O status é terminal (pronto, entregue ou finalizado)? */
private fun isTerminal(status: OrderStatus?): Boolean =
    status == OrderStatus.READY || status == OrderStatus.DELIVERED || status == OrderStatus.FINISHED

/** Mapeia um status de transição para o tipo de evento correspondente. */
private fun kindOfTransition(status: OrderStatus): MonitorChangeKind = when (status) {
    OrderStatus.READY -> MonitorChangeKind.READY
    OrderStatus.DELIVERED, OrderStatus.FINISHED -> MonitorChangeKind.DELIVERED
    // A line moving back to IN_PROGRESS or STARTED_TIMER, e.g. from READY, reports OTHER.
    OrderStatus.IN_PROGRESS, OrderStatus.STARTED_TIMER -> MonitorChangeKind.OTHER
    // This when has no else, so a new OrderStatus value must be mapped here before this compiles.
    OrderStatus.CANCELLED_POS, OrderStatus.CANCELLED_MON -> MonitorChangeKind.CANCELLED
}

/**
 * A linha [id] do [previous] já não está presente no [current], nem pelo mesmo ID nem pela sua
 * identidade estável noutro ID.
 */
private fun isGone(
    previous: MonitorSnapshot,
    current: MonitorSnapshot,
    id: Int,
): Boolean {
    // A line still present under the same ID is never gone, whatever its status.
    if (current.lines.containsKey(id)) return false
    val prevState = previous.lines[id] ?: return true
    // Without a stable identity, a line can only be matched by ID, so a new ID means gone.
    val identity = prevState.identity ?: return true
    return !current.identities.containsKey(identity)
}

/**
 * Compara o [current] com o [previous] e devolve o conjunto de alterações ocorridas desde o último poll.
 *
 * Sem [previous], qualquer linha presente conta como [MonitorChangeKind.NEW].
 *
 * Linhas: sem correspondência anterior (por ID ou por identidade estável) → NEW; mudança de status →
 * tipo do status de destino; mesmo status com conteúdo diferente → OTHER.
 *
 * Pedidos do poll anterior: se ainda existem e perderam alguma linha → CANCELLED. Se desapareceram:
 * com linhas todas ainda presentes noutro lado → OTHER; com alguma linha não terminal → CANCELLED;
 * caso contrário → DELIVERED.
 */
fun classifyChanges(previous: MonitorSnapshot?, current: MonitorSnapshot): Set<MonitorChangeKind> {
    // On the first poll nothing can be compared, so any line reports only NEW and disappearances
    // are not judged.
    if (previous == null) {
        return if (current.lines.isEmpty()) emptySet() else setOf(MonitorChangeKind.NEW)
    }
    val kinds = mutableSetOf<MonitorChangeKind>()

    // Linhas: procura a linha anterior pelo ID e, em falta, pela identidade estável.
    current.lines.forEach { (id, nowLine) ->
        val prevLine = previous.lines[id]
            ?: nowLine.identity?.let { previous.identities[it] }

        when {
            // Linha sem correspondência no poll anterior -> NEW.
            prevLine == null -> kinds.add(MonitorChangeKind.NEW)
            // Mudança de status -> classificar pelo destino (READY/DELIVERED/...).
            prevLine.status != nowLine.status -> kinds.add(kindOfTransition(nowLine.status))
            // Mesmo status e conteúdo idêntico -> nada a registar.
            prevLine.contentHash == nowLine.contentHash -> {
                // Sem alteração.
            }
            else -> kinds.add(MonitorChangeKind.OTHER) // Mesmo status mas conteúdo distinto -> OTHER
        }
    }

    // Pedidos (numero+impressora) do poll anterior.
    previous.orders.forEach { (key, prevIds) ->
        if (key in current.orders) {
            // Pedido ainda presente: alguma linha desaparecida conta como cancelamento.
            if (prevIds.any { id -> isGone(previous, current, id) }) kinds.add(MonitorChangeKind.CANCELLED)
        } else {
            // Branch order matters: a line moved to another order is checked before terminal
            // status. An order with no lines skips OTHER and, since any() is false on empty,
            // reports DELIVERED.
            val kind = when {
                // Pedido desaparecido mas todas as suas linhas continuam presentes -> OTHER.
                prevIds.isNotEmpty() && prevIds.none { id -> isGone(previous, current, id) } -> MonitorChangeKind.OTHER
                // Alguma linha ainda não terminal -> CANCELLED.
                prevIds.any { !isTerminal(previous.lines[it]?.status) } -> MonitorChangeKind.CANCELLED
                // Todas as linhas terminais -> DELIVERED.
                else -> MonitorChangeKind.DELIVERED
            }
            kinds.add(kind)
        }
    }
    // The set carries no order; alertKind ranks it by MONITOR_CHANGE_PRIORITY.
    return kinds
}

/**
 * Devolve o primeiro tipo presente em [kinds], pela ordem de [MONITOR_CHANGE_PRIORITY], cujo alerta
 * esteja ativo em [enabled]; null se nenhum.
 */
fun alertKind(kinds: Set<MonitorChangeKind>, enabled: (MonitorChangeKind) -> Boolean): MonitorChangeKind? =
    MONITOR_CHANGE_PRIORITY.firstOrNull { it in kinds && enabled(it) }

/** Ordem de prioridade dos tipos de alteração para efeitos de alerta. */
val MONITOR_CHANGE_PRIORITY: List<MonitorChangeKind> = listOf(
    MonitorChangeKind.NEW,
    MonitorChangeKind.CANCELLED,
    MonitorChangeKind.READY,
    MonitorChangeKind.DELIVERED,
    MonitorChangeKind.OTHER,
)
