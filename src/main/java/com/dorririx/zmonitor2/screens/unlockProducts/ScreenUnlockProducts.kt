/*
 * Shows a dialog listing products from the view model's uiState, each with a checkbox, plus a
 * select-all row and unlock and back buttons. Every tap calls toggleItem(index) or toggleAll(), so
 * the view model owns the checked state and the screen only redraws from the collected state.
 * Unlock calls unlockChecked() and branches on its result: two outcomes raise local alert dialogs,
 * and success calls onFinish. Dismissing the scaffold or pressing back also calls onFinish without
 * unlocking.
 */
package com.dorririx.zmonitor2.screens.unlockProducts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.theme.ZsColors
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton

/** Verde do botão de desbloqueio e do realce das linhas marcadas. */
internal val ButtonGreen = ZsColors.actionGreen

/**
 * Ecrã de desbloqueio de produtos esgotados.
 */
@Composable
fun ScreenUnlockProducts(
    viewModel: UnlockProductsViewModel = koinViewModel(),
    onFinish: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and every read below sees the latest
    // emitted state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // These dialog flags live only in this composition through remember, not in the view model, so
    // they reset if the screen leaves composition.
    var showReadOnly by remember { mutableStateOf(false) }
    var showNoSelection by remember { mutableStateOf(false) }

    // Both the OK button and an outside dismiss clear the flag, which removes the dialog on the
    // next recomposition.
    if (showReadOnly) {
        AlertDialog(
            onDismissRequest = { showReadOnly = false },
            confirmButton = { ZsPrimaryButton(stringResource(R.string.ok), { showReadOnly = false }) },
            title = { Text(stringResource(R.string.MaisInfo)) },
            text = { Text(stringResource(R.string.terminalmode)) },
        )
    }
    // Raised only when unlockChecked() returns NO_SELECTION, and cleared the same way as the
    // read-only dialog.
    if (showNoSelection) {
        AlertDialog(
            onDismissRequest = { showNoSelection = false },
            confirmButton = { ZsPrimaryButton(stringResource(R.string.ok), { showNoSelection = false }) },
            title = { Text(stringResource(R.string.ZaiAtencao)) },
            text = { Text(stringResource(R.string.DesbloquearSemCalhar)) },
        )
    }

    ZsDialogScaffold(
        title = stringResource(R.string.title_activity_desbloquear_produtos),
        onDismiss = onFinish,
    ) {
        // The whole row is clickable, so tapping the label toggles too; both this and the checkbox
        // call toggleAll() and ignore the new value the checkbox offers.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewModel.toggleAll() }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checked state comes from uiState.allChecked, so it flips only after the view model
            // emits a new state.
            Checkbox(
                checked = uiState.allChecked,
                onCheckedChange = { viewModel.toggleAll() },
                colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.primary,
                    uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    checkmarkColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
            Text(
                text = stringResource(R.string.SelectAllNone),
                modifier = Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
            )
        }

        // weight with fill = false caps the list at its share of the remaining space without
        // forcing it to fill that space when the list is short.
        LazyColumn(
            modifier = Modifier
                .weight(weight = 1f, fill = false)
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are keyed by codigo, which Compose requires to be unique, while toggling passes
            // the position, so the view model must resolve index against this same items list.
            itemsIndexed(uiState.items, key = { _, item -> item.codigo }) { index, item ->
                val rowBg = if (item.checked) {
                    // Checked rows get a translucent green fill at 22% alpha and a solid green
                    // border, set two lines down.
                    ButtonGreen.copy(alpha = 0.22f)
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                }
                // clip comes before background and clickable so the fill and the touch ripple both
                // follow the rounded shape.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .background(rowBg)
                        .then(if (item.checked) Modifier.border(1.dp, ButtonGreen, MaterialTheme.shapes.medium) else Modifier)
                        .clickable { viewModel.toggleItem(index) }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Like the select-all checkbox, this ignores the offered value and lets
                    // toggleItem flip the stored state.
                    Checkbox(
                        checked = item.checked,
                        onCheckedChange = { viewModel.toggleItem(index) },
                        colors = CheckboxDefaults.colors(
                            checkedColor = MaterialTheme.colorScheme.primary,
                            uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            checkmarkColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                    )
                    // A null descricao shows an empty label rather than failing.
                    Text(
                        text = item.descricao ?: "",
                        modifier = Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // The button is disabled while hasCheckedItems is false, yet the NO_SELECTION branch
            // still handles that result if the view model returns it.
            ZsPrimaryButton(
                onClick = {
                    when (viewModel.unlockChecked()) {
                        // READ_ONLY opens the terminal-mode dialog and keeps the screen open.
                        UnlockProductsViewModel.UnlockResult.READ_ONLY -> showReadOnly = true
                        UnlockProductsViewModel.UnlockResult.NO_SELECTION -> showNoSelection = true
                        // Only a successful unlock closes the screen; the other two results leave
                        // it open behind a dialog.
                        UnlockProductsViewModel.UnlockResult.SUCCESS -> onFinish()
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = uiState.hasCheckedItems,
                containerColor = ButtonGreen,
            ) {
                Text("Desbloquear")
            }
            // Back calls onFinish directly, so nothing is unlocked and any checked items are left
            // as they are.
            ZsSecondaryButton(
                text = stringResource(R.string.GoBack),
                onClick = onFinish,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
            )
        }
    }
}
