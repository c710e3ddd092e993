package com.dorririx.zmonitor2.screens.orderDetail

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import com.dorririx.zmonitor2.util.toKeyPress

/**
 * Named `onKeyEvent` handler for the order-detail screen.
 *
 * Reads the current key bindings from ViewModel state and converts each key event through
 * the standard [toKeyPress] extension. Unknown keys are not consumed, so they reach outer
 * containers; recognised keys are consumed even when they map to no action.
 */
internal class KeyPressHandler(
    private val state: State<OrderDetailUiState>,
    private val viewModel: OrderDetailViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Reading state on every event picks up changed key bindings without recreating this
        // handler.
        val uiState = state.value
        val keyPress = event.toKeyPress(uiState.keyBindings)
            ?: return false  // let unknown keys propagate
        // A bound key that maps to no action still falls through to return true.
        keyPress.toOrderDetailAction()?.let { viewModel.onAction(it) }
        return true
    }
}
