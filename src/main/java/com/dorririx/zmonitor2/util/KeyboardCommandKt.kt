@file:JvmName("KeyboardCommandKt")

package com.dorririx.zmonitor2.util

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Traduz um [KeyEvent] do Compose no [KeyPress] correspondente, usando
 * [bindings] como tabela de lookup. `KeyEventType.KeyDown` é o único tipo
 * que interessa.
 */
fun KeyEvent.toKeyPress(bindings: KeyBindings): KeyPress? {
    // Other event types return null, so each press dispatches once rather than on both down and
    // up.
    if (type != KeyEventType.KeyDown) return null
    // Keys without a binding produce no KeyPress.
    val command = bindings.commandOf(key) ?: return null
    // `repeatCount > 0` indica o auto-repeat de uma tecla mantida.
    return KeyPress(command, repeat = nativeKeyEvent.repeatCount > 0)
}
