/*
 * Shows a dialog where a quantity is typed on an on-screen keypad and then confirmed or cancelled.
 * The entry is held as text, and every key tap passes that text through handleKey, which returns
 * the new text for the display. Confirming parses the text into a Double for onConfirm.
 * Cancelling, or dismissing the dialog, calls onCancel and the entry is discarded.
 */
package com.dorririx.zmonitor2.screens.setQty

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.theme.ZsColors
import com.dorririx.zmonitor2.theme.zsNumberStyle
import com.dorririx.zmonitor2.ui.components.KEY_SPACING
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsKeypadButton
import com.dorririx.zmonitor2.ui.components.ZsKeypadRow
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton

private val ButtonGreen = ZsColors.actionGreen
private val ButtonRed = ZsColors.actionRed

@Composable
fun ScreenSetQty(onConfirm: (Double) -> Unit, onCancel: () -> Unit) {
    // Kept as a String rather than a number so that partial entries such as "5." can be shown
    // while typing; it starts at "0".
    var qty by remember { mutableStateOf("0") }
    // Dismissing the scaffold calls the same onCancel as the Cancel button, so both paths leave
    // without a value.
    ZsDialogScaffold(title = stringResource(R.string.title_activity_set_qty), onDismiss = onCancel) {
        // Quantity display
        Text(
            text = qty,
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(vertical = 14.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = zsNumberStyle,
        )
        // Keypad
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(KEY_SPACING),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each row's callback writes handleKey's result back into qty, so the display
            // recomposes with the new text after every tap.
            ZsKeypadRow(listOf(1, 2, 3)) { key -> qty = handleKey(qty, key) }
            ZsKeypadRow(listOf(4, 5, 6)) { key -> qty = handleKey(qty, key) }
            ZsKeypadRow(listOf(7, 8, 9)) { key -> qty = handleKey(qty, key) }
            // The bottom row calls handleKey with fixed codes: -2 for the point, 0 for zero and -1
            // for clear.
            Row(horizontalArrangement = Arrangement.spacedBy(KEY_SPACING), verticalAlignment = Alignment.Top) {
                // A point is appended only if none is present, so "3.5" stays "3.5" on a second
                // tap, and "0" becomes "0.".
                ZsKeypadButton(".") { qty = handleKey(qty, -2) }
                // A lone "0" is replaced by the digit rather than extended, so "0" then 0 stays
                // "0" and "0" then 7 gives "7", not "07".
                ZsKeypadButton("0") { qty = handleKey(qty, 0) }
                // Clearing resets the text to "0", the same value the state starts with.
                ZsKeypadButton("C") { qty = handleKey(qty, -1) }
            }
        }
        // Actions
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The text is parsed on confirm, so a trailing point still yields a number: "12." is
            // sent as 12.0. Text that does not parse is sent as 0.0.
            ZsPrimaryButton(
                onClick = { onConfirm(qty.toDoubleOrNull() ?: 0.0) },
                modifier = Modifier.weight(1f).height(70.dp),
                containerColor = ButtonGreen,
                content = { Text(stringResource(R.string.set_ok), fontWeight = FontWeight.SemiBold) },
            )
            // Cancel hands over onCancel directly, so the typed quantity is not passed anywhere.
            ZsPrimaryButton(
                onClick = onCancel,
                modifier = Modifier.weight(1f).height(70.dp),
                containerColor = ButtonRed,
                content = { Text(stringResource(R.string.set_cancel), fontWeight = FontWeight.SemiBold) },
            )
        }
    }
}

// -1 clears, -2 adds a decimal point, 0..9 appends a digit
private fun handleKey(qty: String, key: Int): String = when (key) {
    -1 -> "0"
    -2 -> if (qty.contains(".")) qty else "$qty."
    in 0..9 -> if (qty == "0") "$key" else "$qty$key"
    else -> qty
}
