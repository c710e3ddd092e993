/*
 * Draws an order summary from OrderSummaryViewModel.uiState and keeps no state of its own: every
 * tap goes straight to the view model. Centro chips call selectCentro, the filter radios call
 * selectFilter with 0, 5 or 10, the button calls print, and the error dialog calls
 * dismissPrintError. Each change comes back as a new state, which redraws the chips, the product
 * lines and the dialogs. While isPrinting is true, a dialog that cannot be dismissed covers the
 * screen and the print button is disabled; printError shows an error dialog until it is dismissed.
 * isStandalone sets the padding, the text size and whether a back button appears.
 */
package com.dorririx.zmonitor2.screens.orderSummary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.ui.components.ZsErrorDialog
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton

/** Filter values: 0 = every order, else only the N oldest. */
private val summaryFilters = listOf(0 to R.string.filterAll, 5 to R.string.filterOldest5, 10 to R.string.filterOldest10)

/** Product totals per centro; full screen when isStandalone (with a back button), else the monitor's side panel. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScreenOrderSummary(
    viewModel: OrderSummaryViewModel,
    isStandalone: Boolean,
    onBack: (() -> Unit)? = null,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. The
    // screen stops following the state in the background and picks up the latest value when it
    // returns.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Both dismiss and confirm are empty, so neither back nor a tap outside closes this dialog. It
    // goes away only when the view model clears isPrinting.
    if (state.isPrinting) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(stringResource(R.string.Printing)) },
            text = { Text(stringResource(R.string.PrintingMsg)) },
        )
    }
    if (state.printError) {
        ZsErrorDialog(
            title = stringResource(R.string.PrinterErrorTitle),
            message = stringResource(R.string.PrinterError),
            onDismiss = viewModel::dismissPrintError,
        )
    }

    Surface(Modifier.fillMaxSize()) { Column(Modifier.padding(if (isStandalone) 8.dp else 4.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // codigo is the item key, so each codigo must be unique within centros; LazyRow throws
            // on a repeated key.
            items(state.centros, key = { it.codigo }) { centro ->
                val tint = centro.color?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
                // A colour that is null or rejected by parseColor leaves the default chip colours.
                // A valid tint fills the selected chip and shows at 35% alpha when the chip is
                // unselected. The label colour follows luminance: pure yellow has luminance about
                // 0.93, above 0.5, so its label is black, while navy falls far under 0.5 and gets
                // white.
                FilterChip(
                    selected = centro.isSelected,
                    onClick = { viewModel.selectCentro(centro.codigo) },
                    label = { Text(centro.descricao) },
                    colors = if (tint == null) FilterChipDefaults.filterChipColors() else FilterChipDefaults.filterChipColors(
                        containerColor = tint.copy(alpha = 0.35f),
                        selectedContainerColor = tint,
                        selectedLabelColor = if (tint.luminance() > 0.5f) Color.Black else Color.White,
                    ),
                )
            }
        }
        FlowRow {   // wraps in the narrow side panel
            summaryFilters.forEach { (filter, label) ->
                Row(
                    Modifier.selectable(state.selectedFilter == filter, onClick = { viewModel.selectFilter(filter) }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The button repeats the Row's selectable action, so tapping either the radio
                    // or its label selects the same filter. If selectedFilter matches none of 0, 5
                    // or 10, no radio is marked.
                    RadioButton(selected = state.selectedFilter == filter, onClick = { viewModel.selectFilter(filter) })
                    Text(stringResource(label), Modifier.padding(end = 8.dp))
                }
            }
        }
        HorizontalDivider()
        // weight(1f) gives the list whatever height is left, keeping the button row at the bottom
        // while the lines scroll.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(state.products) { line ->
                Text(line, Modifier.padding(vertical = 4.dp), fontSize = if (isStandalone) 20.sp else 16.sp)
                HorizontalDivider()
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ZsPrimaryButton(stringResource(R.string.printSummary), viewModel::print, Modifier.weight(1f), enabled = !state.isPrinting)
            // When not standalone, or without onBack, the print button stands alone and its weight
            // makes it fill the whole row.
            if (isStandalone && onBack != null) {
                ZsSecondaryButton(stringResource(R.string.GoBack), onBack, Modifier.weight(1f))
            }
        }
    } }
}
