/*
 * Draws rows of square keypad buttons, one per integer, and reports the tapped integer through
 * onKey.
 */
package com.dorririx.zmonitor2.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorririx.zmonitor2.theme.ZsColors

/**
 * A row of three keys is 3 × 80 + 2 × 6 = 252 dp wide.
 */
private val KEY_SIZE = 80.dp
val KEY_SPACING : Dp = 6.dp
@Composable
fun ZsKeypadRow(keys: List<Int>, onKey: (Int) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(KEY_SPACING),
        verticalAlignment = Alignment.Top
    ) {
        // Buttons follow list order; an empty list gives an empty Row, and duplicate values give
        // separate buttons that send the same number.
        keys.forEach { key ->
            ZsKeypadButton(key.toString()) { onKey(key) }
        }
    }
}

@Composable
fun ZsKeypadButton(
    label: String,
    onClick: () -> Unit
) {
    // Size and keypad colour are fixed here, and the click is passed on to ZsPrimaryButton.
    ZsPrimaryButton(
        onClick = onClick,
        modifier = Modifier.size(KEY_SIZE),
        containerColor = ZsColors.keypad
    ) {
        Text(
            text = label,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
