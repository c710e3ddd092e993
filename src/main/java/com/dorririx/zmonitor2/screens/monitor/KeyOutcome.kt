package com.dorririx.zmonitor2.screens.monitor

/** Resultado do tratamento de uma tecla na grade. As variantes com índice carregam
 *  a posição do pedido afetado. */
sealed interface KeyOutcome {
    /**
     * Ignored and Consumed carry no position. Equality with them is by type.
     */
    data object Ignored : KeyOutcome
    data object Consumed : KeyOutcome
    data class FocusMoved(val index: Int) : KeyOutcome
    data class DeleteArmed(val index: Int) : KeyOutcome
    data class Ready(val index: Int) : KeyOutcome
    data class Transfer(val index: Int) : KeyOutcome
    data class Cancel(val index: Int) : KeyOutcome
    data class OpenDetail(val index: Int) : KeyOutcome
}
