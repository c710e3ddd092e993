package com.dorririx.zmonitor2.screens.orderDetail

/**
 * Acciones posibles sobre el detalle del ticket.
 */
sealed interface OrderDetailAction {
    /**
     * Because the interface is sealed, an exhaustive when over these actions must handle every
     * object and class, so adding one breaks each such handler until it is covered.
     */
    data object GoBack : OrderDetailAction

    data object StartProduction : OrderDetailAction

    data object ServiceReady : OrderDetailAction

    data object CancelService : OrderDetailAction

    data object ProductsSoldOut : OrderDetailAction

    data object FinalizeOrder : OrderDetailAction

    data object LinesReady : OrderDetailAction

    data object CancelLines : OrderDetailAction

    /** Marca o desmarca la línea en la posición [index]. */
    data class ToggleLine(
        val index: Int,
    ) : OrderDetailAction

    data object ToggleAll : OrderDetailAction

    data object TransferOrPrint : OrderDetailAction

    /**
     * Unlike TransferOrPrint, this action carries the destination centroCode.
     */
    data class TransferToCenter(
        val centroCode: Int,
    ) : OrderDetailAction

    /** Desplaza el foco de línea en [delta] posiciones. */
    data class MoveLineFocus(
        val delta: Int,
    ) : OrderDetailAction

    data object ToggleFocusedLine : OrderDetailAction

    data object ReadyFocusedLine : OrderDetailAction

    data object SoldOutFocusedLine : OrderDetailAction

    data object TransferFocusedLine : OrderDetailAction

    data object CancelFocusedLine : OrderDetailAction
}
