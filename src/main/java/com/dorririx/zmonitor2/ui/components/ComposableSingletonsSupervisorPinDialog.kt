/*
 * Holds two Composable lambdas that run inside a RowScope, which fits a button's content slot.
 * Each one shows a single bold 16 sp label read from string resources.
 */
package com.dorririx.zmonitor2.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dorririx.zmonitor2.R

object `ComposableSingletons$SupervisorPinDialogKt` {
    /**
     * Reads R.string.ok through stringResource when it composes, so the label follows the current
     * locale.
     */
    internal val `lambda$-252329999`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.ok),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the same size and weight as the OK label but reads R.string.cancel.
     */
    internal val `lambda$-1682550246`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.cancel),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
