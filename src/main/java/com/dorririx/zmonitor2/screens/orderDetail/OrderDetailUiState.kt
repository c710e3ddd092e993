package com.dorririx.zmonitor2.screens.orderDetail

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.util.KeyPress
import com.dorririx.zmonitor2.util.KeyboardCommand

/**
 * Only TAKE_AWAY chooses between finished and delivered wording; every other mode uses
 * ServiceReady.
 */
fun OrderDetailUiState.serviceReadyLabel(): Int {
    return when {
        mode != OrderDetailMode.TAKE_AWAY -> R.string.ServiceReady
        finishOnDeliver -> R.string.btnPedFinished
        else -> R.string.btnPedDelivered
    }
}

/**
 * Null means the key press causes no action.
 */
fun KeyPress.toOrderDetailAction(): OrderDetailAction? {
    return when (command) {
        KeyboardCommand.UP,
        KeyboardCommand.LEFT -> OrderDetailAction.MoveLineFocus(-1)

        KeyboardCommand.DOWN,
        KeyboardCommand.RIGHT -> OrderDetailAction.MoveLineFocus(1)

        // Action keys ignore auto-repeat so holding one fires it once, while arrow keys keep
        // moving focus.
        KeyboardCommand.CONFIRM -> if (!repeat) OrderDetailAction.ReadyFocusedLine else null
        KeyboardCommand.DELETE -> if (!repeat) OrderDetailAction.CancelFocusedLine else null
        KeyboardCommand.TRANSFER -> if (!repeat) OrderDetailAction.TransferFocusedLine else null
        KeyboardCommand.SOLD_OUT -> if (!repeat) OrderDetailAction.SoldOutFocusedLine else null
        KeyboardCommand.TOGGLE -> if (!repeat) OrderDetailAction.ToggleFocusedLine else null
        KeyboardCommand.DETAIL -> if (!repeat) OrderDetailAction.GoBack else null
    }
}
