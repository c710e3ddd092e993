package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem
import com.dorririx.zmonitor2.screens.settings.SettingsSubSection
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton
import com.dorririx.zmonitor2.util.KeyBindings
import com.dorririx.zmonitor2.util.KeyboardCommand

@Composable
fun KeyboardSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState) {
    // Read on every recomposition. It drives both the switch and whether the bindings section is
    // enabled.
    val keyboardNav = viewModel.getBool(Prefs.keyboardNavigation.key)
    SettingsSwitchItem(
        title = stringResource(R.string.pref_keyboardNav),
        summary = stringResource(R.string.pref_keyboardNavSummary),
        checked = keyboardNav,
        onCheckedChange = { viewModel.setBool(Prefs.keyboardNavigation.key, it) },
    )

    // The "keyBindings" id must match the one passed to toggleSection. The section is disabled
    // while keyboard navigation is off.
    SettingsSubSection(
        title = stringResource(R.string.pref_keyBindings),
        expanded = "keyBindings" in state.expandedSections,
        onToggle = { viewModel.toggleSection("keyBindings") },
        enabled = keyboardNav,
    ) {
        // One row per enum constant, in declaration order.
        KeyboardCommand.values().forEach { command ->
            KeyBindingItem(viewModel, command)
        }
        // Reset is offered only while the bindings differ from the defaults, as reported by the
        // view model.
        if (viewModel.keyBindingsCustomised()) {
            SettingsActionItem(
                label = stringResource(R.string.pref_keyBindingsReset),
                onClick = { viewModel.resetKeyBindings() },
            )
        }
    }
}

/** Human-readable name for one remappable command row. */
@Composable
private fun commandLabel(command: KeyboardCommand): String = stringResource(
    when (command) {
        // This when is an expression over the enum, so it must be exhaustive. Adding a
        // KeyboardCommand constant will not compile until it gets a label here.
        KeyboardCommand.UP -> R.string.pref_keyCmdUp
        KeyboardCommand.DOWN -> R.string.pref_keyCmdDown
        KeyboardCommand.LEFT -> R.string.pref_keyCmdLeft
        KeyboardCommand.RIGHT -> R.string.pref_keyCmdRight
        KeyboardCommand.CONFIRM -> R.string.pref_keyCmdConfirm
        KeyboardCommand.DELETE -> R.string.pref_keyCmdDelete
        KeyboardCommand.TRANSFER -> R.string.pref_keyCmdTransfer
        KeyboardCommand.DETAIL -> R.string.pref_keyCmdDetail
        KeyboardCommand.SOLD_OUT -> R.string.pref_keyCmdSoldOut
        KeyboardCommand.TOGGLE -> R.string.pref_keyCmdToggle
    }
)

/**
 * One remappable command: its label plus a wrapping group of key chips, each of
 * which removes its key when clicked, followed by a "+" icon that opens key capture
 * to add another key.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KeyBindingItem(viewModel: SettingsViewModel, command: KeyboardCommand) {
    val title = commandLabel(command)
    val keys = viewModel.keyCodesOf(command)
    // Per row, so each command opens its own capture dialog. onDone resets it, which removes the
    // dialog.
    val capturing = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("KeyBinding_${command.name}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
        )
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty list only adds a placeholder. The "+" icon below is still shown, so a key
            // can always be added.
            if (keys.isEmpty()) {
                Text(
                    text = stringResource(R.string.pref_keyNone),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
            keys.forEach { code ->
                KeyChip(label = KeyBindings.keyLabel(code)) {
                    // Removal happens at once with no confirmation. A command can be left with no
                    // keys.
                    viewModel.removeKeyBinding(command, code)
                }
            }
            // The "+" entry: tapping/OK here opens the capture dialog to add another key.
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = stringResource(R.string.pref_keyAdd),
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clip(MaterialTheme.shapes.small)
                    .clickable { capturing.value = true }
                    .padding(4.dp)
                    .size(22.dp)
                    .testTag("KeyBindingAdd_${command.name}"),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
    if (capturing.value) {
        KeyCaptureDialog(
            commandLabel = title,
            onCaptured = { code -> viewModel.addKeyBinding(command, code) },
            onDone = { capturing.value = false },
        )
    }
}

/**
 * A key chip with a trailing remove X; clicking the whole chip calls [onClick].
 * The enclosing FlowRow wraps the chips.
 */
@Composable
private fun KeyChip(label: String, onClick: () -> Unit) {
    // The whole chip is the click target. The X icon has no handler of its own.
    Row(
        modifier = Modifier
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .clickable(onClick = onClick)
            .padding(start = 8.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // The description lets assistive tech announce the chip's remove action, even though the
        // icon itself is not clickable.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.pref_keyRemove),
            modifier = Modifier
                .padding(start = 4.dp)
                .size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Key-capture prompt: the next physical key becomes [commandLabel]'s binding.
 *
 * A dialog has no implicit focus owner, so the content is a focusable Column whose
 * listener is installed with [onPreviewKeyEvent] — preview runs top-down ahead of the
 * ([FocusRequester]-focused) receiver, so the key is consumed here. An explicit
 * *Cancel* button is still offered for touch.
 *
 * A cancel key does not cancel right away: the first one **arms** a cancel, since it
 * may be a key the user wants to bind. A second cancel key then closes the dialog,
 * Enter assigns the armed key anyway, and any other key is captured. A conflict (key
 * owned by another command) is reported and leaves the dialog open.
 */
@Composable
fun KeyCaptureDialog(
    commandLabel: String,
    onCaptured: (Int) -> KeyboardCommand?,
    onDone: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Updated by onFocusChanged. It stops repeated focus requests once the Column holds focus.
    val hasFocus = remember { mutableStateOf(false) }
    // Non-null while the chosen key is owned by another command.
    val conflict = remember { mutableStateOf<KeyboardCommand?>(null) }
    // Non-null while a cancel is armed: the cancel key that armed it.
    val armedCancel = remember { mutableStateOf<Int?>(null) }

    // Assign [code] to this command, closing the dialog on success or reporting a
    // conflict if another command owns it.
    fun capture(code: Int) {
        // Clearing the armed cancel first means a conflict message and an armed-cancel message
        // never show together.
        armedCancel.value = null
        // A null result means the key was assigned. Otherwise it names the command that already
        // owns the key.
        val owner = onCaptured(code)
        // After a conflict the dialog stays open. The message stays until another capture
        // succeeds, a different key conflicts, or a cancel key arms.
        if (owner == null) onDone() else conflict.value = owner
    }

    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.pref_keyCapture)) },
        text = {
            Column(
                modifier = Modifier
                    .onPlaced {
                        // onPlaced runs on every placement, so focus is requested until the Column
                        // reports focus. requestFocus can throw before the requester is attached;
                        // the failure is ignored and retried on the next placement.
                        if (!hasFocus.value) runCatching { focus.requestFocus() }
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent true
                        // Only KeyUp events get this far. Every other event type is consumed
                        // above, so key-down and repeat events never reach anything inside the
                        // Column.
                        val code = event.key.nativeKeyCode
                        val armed = armedCancel.value
                        when {
                            // The first cancel key arms and clears any conflict message. While
                            // armed, any cancel key closes the dialog, even one other than the key
                            // that armed it. A non-cancel key other than Enter captures that key.
                            KeyBindings.isCancelKey(code) ->
                                if (armed != null) onDone() else { armedCancel.value = code; conflict.value = null }
                            // Enter while armed assigns the armed key anyway.
                            armed != null && (event.key == Key.Enter || event.key == Key.NumPadEnter) ->
                                capture(armed)
                            else -> capture(code)
                        }
                        // Every key event is consumed here, so the focused Column never sees a key
                        // the dialog has already handled.
                        true
                    }
                    .onFocusChanged { hasFocus.value = it.hasFocus }
                    .focusRequester(focus)
                    .focusable()
                    .testTag("KeyCaptureDialog"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.pref_keyCaptureMsg, commandLabel),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
                conflict.value?.let { owner ->
                    Text(
                        text = stringResource(R.string.pref_keyConflict, commandLabel(owner)),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
                // An armed cancel asks for the deliberate second press.
                armedCancel.value?.let { armed ->
                    Text(
                        text = stringResource(R.string.pref_keyCancelArmed, KeyBindings.keyLabel(armed)),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
            }
        },
        confirmButton = {
            if (armedCancel.value != null) {
                // Lets a user who armed a cancel assign the armed key instead.
                ZsPrimaryButton(
                    text = stringResource(
                        R.string.pref_keyAssignAnyway,
                        KeyBindings.keyLabel(armedCancel.value!!),
                    ),
                    modifier = Modifier.testTag("KeyCaptureAssign"),
                    onClick = { capture(armedCancel.value!!) },
                )
            } else {
                // Not armed: Cancel is the only button, placed in the confirm slot.
                ZsSecondaryButton(stringResource(R.string.cancel), onClick = onDone)
            }
        },
        dismissButton = if (armedCancel.value != null) {
            {
                // Shown once a cancel is armed; closes the dialog.
                ZsSecondaryButton(stringResource(R.string.cancel), onClick = onDone)
            }
        } else {
            // Null leaves the dismiss slot empty, so Cancel is not shown twice.
            null
        },
    )
}
