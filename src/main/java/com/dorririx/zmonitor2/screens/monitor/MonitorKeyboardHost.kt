package com.dorririx.zmonitor2.screens.monitor

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import com.dorririx.zmonitor2.util.KeyBindings
import com.dorririx.zmonitor2.util.toKeyPress
import kotlinx.coroutines.delay

/**
 * Holds the monitor content and, while [visible], takes the keyboard focus and turns each bound
 * key into a [KeyOutcome] of [ctrl] over [selKeys]; unbound keys pass on.
 */
@Composable
fun MonitorKeyboardHost(
    visible: Boolean,
    ctrl: MonitorKeyboardController,
    selKeys: List<Int>,
    gates: KeyboardGates,
    keyboardBindings: KeyBindings,
    onOutcome: (KeyOutcome) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keys = if (visible) {
        Modifier.focusRequester(focusRequester).focusable().onKeyEvent { event ->
            val press = event.toKeyPress(keyboardBindings) ?: return@onKeyEvent false
            onOutcome(ctrl.onKey(press, selKeys, gates))
            true
        }
    } else Modifier
    Box(modifier.then(keys), content = content)

    if (visible) LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // An armed delete lapses when its confirm window ends without a second press.
    val armed = ctrl.deleteArmedKey
    LaunchedEffect(armed, ctrl.deleteArmedAt) {
        if (armed != null) {
            delay(3_001)
            ctrl.expireDelete()
        }
    }
}
