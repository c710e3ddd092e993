/*
 * Holds one sample ZsLoadingIndicator that shows a fixed loading message and nothing else.
 */
package com.dorririx.zmonitor2.ui.components

import androidx.compose.runtime.Composable

object `ComposableSingletons$ZsLoadingIndicatorKt` {
    internal val `lambda$-1392500263`: @Composable () -> Unit = @Composable {
        ZsLoadingIndicator(
            message = "Loading orders..."
        )
    }
}
