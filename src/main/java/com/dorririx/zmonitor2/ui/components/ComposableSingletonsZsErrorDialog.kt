/*
 * Holds two fixed ZsErrorDialog setups with hard-coded English text and callbacks that do nothing,
 * showing the dialog's one-button and two-button forms.
 */
package com.dorririx.zmonitor2.ui.components

import androidx.compose.runtime.Composable

object `ComposableSingletons$ZsErrorDialogKt` {
    /**
     * One-button form: it passes only title, message and onDismiss, so confirmText, dismissText
     * and onConfirm take ZsErrorDialog's defaults.
     */
    internal val `lambda$-1519464403`: @Composable () -> Unit = @Composable {
        ZsErrorDialog(
            title = "Connection Error",
            message = "Failed to connect to the server. Please check your network settings.",
            onDismiss = {}
        )
    }

    /**
     * Two-button form: it supplies onConfirm and both button labels, and both callbacks are empty.
     */
    internal val `lambda$-1189986523`: @Composable () -> Unit = @Composable {
        ZsErrorDialog(
            title = "Confirm Action",
            message = "Are you sure you want to cancel this order?",
            confirmText = "Confirm",
            dismissText = "Cancel",
            onDismiss = {}, onConfirm = {})
    }
}
