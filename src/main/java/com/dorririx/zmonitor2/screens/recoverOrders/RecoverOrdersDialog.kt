/*
 * Shows the recover-orders screen as a near-full-screen dialog driven by
 * `RecoverOrdersViewModel.uiState`. On first composition it calls `open()` and renders nothing
 * until that call has returned. While the state is locked, only the supervisor PIN prompt is
 * shown. Otherwise the order list, the info alert and the confirm alert are drawn from the state,
 * and user actions go back to the view model. The screen closes itself once the state sets
 * `shouldFinish`.
 */
package com.dorririx.zmonitor2.screens.recoverOrders

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.ui.components.SupervisorPinDialog
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton
import org.koin.androidx.compose.koinViewModel

@Composable
fun RecoverOrdersDialog(
    onDismiss: () -> Unit,
    viewModel: RecoverOrdersViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background appear on resume.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Stays false until `open()` has run, so the first composition draws nothing.
    var opened by remember { mutableStateOf(false) }

    // Keyed on `Unit`, so `open()` runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.open()
        opened = true
    }

    if (!opened) return

    // Sits after the `opened` gate, so it cannot fire on state that existed before `open()`. Keyed
    // on the flag, so it runs again each time the flag changes, and dismisses only when the flag
    // is true.
    LaunchedEffect(state.shouldFinish) {
        if (state.shouldFinish) onDismiss()
    }

    // The early return also skips the info and confirm alerts while locked.
    if (state.locked) {
        SupervisorPinDialog(
            viewModel::submitPin,
            viewModel::cancelPin,
        )
        return
    }

    val title =
        if (state.isTakeAway) {
            stringResource(R.string.titleEntregues)
        } else {
            stringResource(R.string.title_activity_recuperar_pedidos)
        }

    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false,
            ),
    ) {
        // The dialog takes 90% of the window in each direction, because `usePlatformDefaultWidth`
        // is false.
        ZsDialogScaffold(
            title = title,
            onDismiss = onDismiss,
            modifier =
                Modifier
                    .fillMaxSize(0.90f)
                    .testTag("RecoverOrders_Root"),
        ) {
            RecoverOrdersContent(
                state,
                viewModel::setFilter,
                viewModel::setQuery,
                viewModel::requestRecover,
                viewModel::showInfo,
            )
            Spacer(modifier = Modifier.height(8.dp))
            ZsSecondaryButton(
                text = stringResource(R.string.GoBack),
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(200.dp)
                    .testTag("RecoverOrders_BtnGoBack"),
            )
        }
    }

    // Drawn after the main `Dialog`, so it appears above it. Tapping OK and dismissing outside
    // both clear it the same way.
    state.infoDialog?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissInfo() },
            confirmButton = {
                ZsPrimaryButton(
                    text = stringResource(R.string.ok),
                    onClick = { viewModel.dismissInfo() },
                )
            },
            title = { Text(info.title) },
            text = { Text(info.message) },
        )
    }

    // Only OK calls `confirmRecover()`. Cancel and outside taps only call `dismissConfirm()`. The
    // body text reuses the non-take-away title string whatever the confirm state holds.
    state.confirmDialog?.let { confirm ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissConfirm() },
            confirmButton = {
                ZsPrimaryButton(
                    text = stringResource(R.string.ok),
                    onClick = { viewModel.confirmRecover() },
                )
            },
            dismissButton = {
                ZsSecondaryButton(
                    text = stringResource(R.string.cancel),
                    onClick = { viewModel.dismissConfirm() },
                )
            },
            title = { Text(confirm.title) },
            text = { Text(stringResource(R.string.title_activity_recuperar_pedidos)) },
        )
    }
}
