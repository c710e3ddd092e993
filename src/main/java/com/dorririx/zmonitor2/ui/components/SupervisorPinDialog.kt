/*
 * Shows a modal PIN dialog: the entered digits appear as bullets, an on-screen keypad builds the
 * PIN, and OK hands the string to the caller's onSubmit. Two remembered values drive it. pin holds
 * up to six digits, and wrong marks a rejected submit. Every key press clears wrong, and a submit
 * clears pin whatever the result, setting wrong only when onSubmit returns false. Back press, taps
 * outside and Cancel all call onCancel, and the dialog stays on screen until the caller stops
 * composing it.
 */
package com.dorririx.zmonitor2.ui.components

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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.theme.ZsColors
import com.dorririx.zmonitor2.theme.zsNumberStyle

@Composable
fun SupervisorPinDialog(
    onSubmit: (String) -> Boolean,
    onCancel: () -> Unit,
    title: String = stringResource(R.string.supervisorPinTitle),
) {
    // Held with remember, so it survives recomposition but starts empty again whenever the dialog
    // leaves and re-enters composition.
    var pin by remember { mutableStateOf("") }
    // Set only by a failed submit and cleared by the next keypad press.
    var wrong by remember { mutableStateOf(false) }

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true),
    ) {
        ZsDialogScaffold(title, onCancel, Modifier.testTag("SupervisorPin_Root")) {
            // Only the length of pin is rendered, so the digits themselves never appear on screen;
            // for example, three digits show as three bullets.
            Text(
                text = "•".repeat(pin.length),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                style = zsNumberStyle,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .padding(vertical = 14.dp)
                    .testTag("SupervisorPin_Display"),
            )
            // The fixed 24.dp height keeps this row the same size whether the message or an empty
            // string is shown, so the keypad below does not shift when wrong toggles.
            Text(
                text = if (wrong) stringResource(R.string.supervisorPinWrong) else "",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .padding(top = 4.dp)
                    .testTag("SupervisorPin_Error"),
            )

            // Negative keys are control keys; digits are appended up to six characters.
            fun handleKey(key: Int) {
                // Clearing the error on any key means the message disappears as soon as the user
                // starts a new attempt.
                wrong = false
                when (key) {
                    KEY_CLEAR -> pin = ""
                    // dropLast on an empty string returns an empty string, so backspace on no
                    // input does nothing.
                    KEY_BACKSPACE -> pin = pin.dropLast(1)
                    else -> if (key in 0..9 && pin.length < 6) pin += key
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(KEY_SPACING),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Row r gets digits 3r+1 to 3r+3, so r = 0, 1, 2 give 1–3, 4–6 and 7–9 in
                // phone-keypad order.
                for (r in 0 until 3) {
                    ZsKeypadRow(listOf((r * 3) + 1, (r * 3) + 2, (r * 3) + 3), onKey = ::handleKey)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(KEY_SPACING),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The bottom row calls handleKey directly, so 0 goes through the same range
                    // and six-digit checks as the other digits.
                    ZsKeypadButton("⌫") { handleKey(KEY_BACKSPACE) }
                    ZsKeypadButton("0") { handleKey(0) }
                    ZsKeypadButton("C") { handleKey(KEY_CLEAR) }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // onSubmit decides whether the PIN is accepted. Both branches empty pin, and only
                // a false result sets wrong so the error line appears.
                ZsPrimaryButton(
                    onClick = {
                        val ok = onSubmit(pin)
                        if (!ok) { wrong = true; pin = "" } else { pin = "" }
                    },
                    modifier = Modifier.weight(1f).height(70.dp)
                        .testTag("SupervisorPin_BtnOk"),
                    containerColor = ZsColors.actionGreen,
                ) { ZsPrimaryButtonText(stringResource(R.string.buttonOk)) }

                ZsPrimaryButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f).height(70.dp)
                        .testTag("SupervisorPin_BtnCancel"),
                    containerColor = ZsColors.actionRed,
                ) { ZsPrimaryButtonText(stringResource(R.string.buttonCancel)) }
            }
        }
    }
}

/**
 * The control codes are negative so they can never fall into handleKey's 0..9 digit range.
 */
private const val KEY_CLEAR = -1
private const val KEY_BACKSPACE = -2
