/*
 * Holds the immutable state that the order detail screen renders, plus two helpers derived from
 * it. One picks the ready button's label from mode and finishOnDeliver. The other maps a key press
 * to a screen action, or to null when the press should be ignored.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.util.KeyBindings
import com.dorririx.zmonitor2.util.KeyPress
import com.dorririx.zmonitor2.util.KeyboardCommand

/**
 * Every field has a default, so a blank state exists before an order is loaded. In it isLoaded is
 * false, no line has focus and mode is STANDARD.
 */
data class OrderDetailUiState(
    val title: String = "",
    val mesaLabel: String = "",
    val typeColorInt: Int? = null,
    val empregado: String = "",
    val inicioMs: Long = 0L,
    val fimMs: Long = 0L,
    val entregaMs: Long = 0L,
    val deadlineMs: Long = 0L,
    val clienteNome: String = "",
    val clienteContacto: String = "",
    val observations: String = "",
    val lines: List<OrderLineUiModel> = emptyList(),
    val mode: OrderDetailMode = OrderDetailMode.STANDARD,
    val allChecked: Boolean = false,
    // Button visibility
    val showCancelButton: Boolean = true,
    val showTransferButton: Boolean = true,
    val showEsgotadosButton: Boolean = false,
    val showInitButton: Boolean = false,
    val showPrintButton: Boolean = false,
    val showFinalizeButton: Boolean = false,
    val finishOnDeliver: Boolean = false,
    val hideSingleQty: Boolean = false,
    // Pedido data
    val pedidoNum: Int = 0,
    val pedidoImpressora: Int = 0,
    val pedidoMesa: Int = 0,
    val groupActions: Boolean = false,
    val isLoaded: Boolean = false,
    // Keyboard navigation
    val keyboardNavigation: Boolean = false,
    val focusedLine: Int? = null,
    val deleteArmedLine: Int? = null,
    val deleteArmedAtMs: Long = 0L,
    val keyBindings: KeyBindings = KeyBindings.DEFAULT,
    val isTakeAway: Boolean = false,
    val isBusy: Boolean = false,
)

/**
 * Only TAKE_AWAY mode looks at finishOnDeliver; every other mode, READ_ONLY included, gets
 * ServiceReady. For example, TAKE_AWAY with finishOnDeliver false yields btnPedDelivered.
 */
fun OrderDetailUiState.serviceReadyLabel(): Int {
    return when {
        mode != OrderDetailMode.TAKE_AWAY -> R.string.ServiceReady
        finishOnDeliver -> R.string.btnPedFinished
        else -> R.string.btnPedDelivered
    }
}

/**
 * Arrow keys act even on repeats, so holding one keeps moving focus by one line per event. UP and
 * LEFT move by -1, DOWN and RIGHT by +1.
 */
fun KeyPress.toOrderDetailAction(): OrderDetailAction? {
    return when (command) {
        KeyboardCommand.UP,
        KeyboardCommand.LEFT -> OrderDetailAction.MoveLineFocus(-1)

        KeyboardCommand.DOWN,
        KeyboardCommand.RIGHT -> OrderDetailAction.MoveLineFocus(1)

        // Action keys return null for repeated presses, so holding a key triggers its action once.
        // Because the when has no else branch, any new KeyboardCommand needs a branch here.
        KeyboardCommand.CONFIRM -> if (!repeat) OrderDetailAction.ReadyFocusedLine else null
        KeyboardCommand.DELETE -> if (!repeat) OrderDetailAction.CancelFocusedLine else null
        KeyboardCommand.TRANSFER -> if (!repeat) OrderDetailAction.TransferFocusedLine else null
        KeyboardCommand.SOLD_OUT -> if (!repeat) OrderDetailAction.SoldOutFocusedLine else null
        KeyboardCommand.TOGGLE -> if (!repeat) OrderDetailAction.ToggleFocusedLine else null
        KeyboardCommand.DETAIL -> if (!repeat) OrderDetailAction.GoBack else null
    }
}
