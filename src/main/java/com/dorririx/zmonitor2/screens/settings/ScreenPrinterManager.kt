/*
 * Renders the secondary printer manager: a list of printers from the view model's UI state, an add
 * button and a back button, plus an editor dialog whenever that state holds a printer being
 * edited. State flows one way. ScreenPrinterManager reads uiState, and the actions on this screen
 * go back as view model calls such as addPrinter, savePrinter, testPrinter and cancelEdit. The
 * editor keeps its form fields as local Compose state and opens a nested dialog to pick production
 * centres. On save or test it turns the fields into a PrinterConfig through buildConfig.
 */
package com.dorririx.zmonitor2.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.PrinterConfig
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton

/**
 * Collects uiState with lifecycle awareness and recomposes on each new state. onFinish serves both
 * the scaffold's dismiss and the back button.
 */
@Composable
fun ScreenPrinterManager(viewModel: PrinterManagerViewModel, onFinish: () -> Unit) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    ZsDialogScaffold(
        title = stringResource(R.string.secondaryPrinters),
        onDismiss = onFinish,
        modifier = Modifier.testTag("PrinterManager_Root"),
        480.dp
    ) {
        // With fill set to false, the weight lets the list take only the height its items need, up
        // to the space left. This keeps the button row below visible when the list is long.
        LazyColumn(modifier = Modifier.weight(1f, false).fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Edit and delete identify the printer by its position in the list.
            val printers: List<Any> = uiState.printers
            // Each key is the item's index, so keys stay unique but do not follow a printer when
            // the list is shortened or reordered.
            items(printers.size, IndexedKey({ index, _ -> index }, printers), IndexedContentType(printers)) { PrinterItemContent(printers, viewModel).invoke(this, it) }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            ZsPrimaryButton(stringResource(R.string.actionAddPrinter), { viewModel.addPrinter() }, modifier = Modifier.weight(1f))
            ZsSecondaryButton(stringResource(R.string.GoBack), onFinish, modifier = Modifier.weight(1f))
        }
    }

    // The editor is composed only while editingPrinter is non-null. Save, test and cancel are
    // forwarded to the view model, and this composable never clears editingPrinter itself, so
    // closing depends on the view model updating the state.
    uiState.editingPrinter?.let { config ->
        PrinterEditorDialog(config, uiState.allCentros, uiState.isTesting, { viewModel.savePrinter(it) }, { viewModel.testPrinter(it) }, { viewModel.cancelEdit() })
    }
}

/**
 * Tapping the row body runs onClick and the trailing delete icon runs onDelete. The icon button
 * takes its own taps, so a delete does not also trigger the row click.
 */
@Composable
fun PrinterRow(item: PrinterManagerViewModel.PrinterDisplay, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().height(56.dp).clip(MaterialTheme.shapes.medium).background(MaterialTheme.colorScheme.surfaceContainerHigh).clickable(onClick = onClick).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The error colour is the only cue in the row that isEnabled is off.
        Text(item.description, modifier = Modifier.weight(1f), color = if (item.config.isEnabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        IconButton(onDelete) { Icon(Icons.Default.Delete, null) }
    }
}

/**
 * Edits a copy of the printer in local state. Nothing reaches the view model until confirm or
 * test, and cancel drops the edits.
 */
@Composable
private fun PrinterEditorDialog(config: PrinterConfig, centros: List<CentroProducao>, testing: Boolean, onSave: (PrinterConfig) -> Unit, onTest: (PrinterConfig) -> Unit, onCancel: () -> Unit) {
    // remember has no keys, so each field is seeded from config only when the dialog first enters
    // composition. A different config arriving while it stays shown does not reset the form. When
    // config has no IP address, the field starts with a preset address.
    var enabled by remember { mutableStateOf(config.isEnabled) }; var ip by remember { mutableStateOf(config.getIPAddress() ?: "192.168.1.10") }; var cut by remember { mutableStateOf(config.isPaperCut) }
    // The numeric settings are held as text so the user can type freely. buildConfig parses them
    // only at save or test time.
    var linesCut by remember { mutableStateOf(config.linesCut.toString()) }; var charsLine by remember { mutableStateOf(config.charsLine.toString()) }
    // Centres are held as a set of code strings, matching what CentroSelectorDialog returns and
    // what buildConfig passes to setCentroProd.
    var selCentros by remember { mutableStateOf(config.centrosProd?.toSet() ?: emptySet()) }; var showCentro by remember { mutableStateOf(false) }

    // Confirm and the test button both build a new PrinterConfig from the current fields, so a
    // test uses unsaved edits.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { ZsPrimaryButton(stringResource(R.string.actionConfirmAddPrinter), { onSave(buildConfig(enabled, ip, cut, linesCut, charsLine, selCentros)) }) },
        dismissButton = { ZsSecondaryButton(stringResource(R.string.actionCancelAddPrinter), onCancel) },
        title = { Text(stringResource(R.string.secondaryPrinters)) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.pref_printer_Enabled), modifier = Modifier.weight(1f)); Switch(enabled, { enabled = it }) }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(ip, { ip = it }, label = { Text(stringResource(R.string.pref_printer_IPAddress)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.pref_print_cut), modifier = Modifier.weight(1f)); Switch(cut, { cut = it }) }
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(linesCut, { linesCut = it }, label = { Text(stringResource(R.string.pref_printer_LinesBeforeCut)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(charsLine, { charsLine = it }, label = { Text(stringResource(R.string.pref_printer_CharsPerLine)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Shows a fixed label when no centre is picked and otherwise the count, so three
                // picked centres read "3 centro(s)".
                TextButton(onClick = { showCentro = true }) { Text(stringResource(R.string.pref_secondary_printers_centros) + ": " + if (selCentros.isEmpty()) "Sem Centro" else "${selCentros.size} centro(s)") }
                Spacer(Modifier.height(8.dp))
                // Disabled while testing is true, so a second test cannot start until the state
                // reports the first one finished.
                ZsSecondaryButton(stringResource(R.string.pref_printertest), { onTest(buildConfig(enabled, ip, cut, linesCut, charsLine, selCentros)) }, enabled = !testing)
            }
        }
    )
    // The selector starts from selCentros. Confirm replaces the whole set and closes the dialog,
    // while dismiss closes it and keeps the previous selection.
    if (showCentro) CentroSelectorDialog(centros, selCentros, { updated -> selCentros = updated; showCentro = false }, { showCentro = false })
}

/**
 * Multi-select list of production centres, each identified by its codigo as a string. The working
 * selection lives here and is handed back only on OK.
 */
@Composable
private fun CentroSelectorDialog(centros: List<CentroProducao>, initial: Set<String>, onConfirm: (Set<String>) -> Unit, onDismiss: () -> Unit) {
    // Every toggle below assigns a new copied set instead of mutating this one. An in-place change
    // would not be seen by the state holder, and the checkboxes would not redraw.
    var selected by remember { mutableStateOf(initial.toMutableSet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ZsPrimaryButton(stringResource(R.string.ok), { onConfirm(selected) }) },
        dismissButton = { ZsSecondaryButton(stringResource(R.string.cancel), onDismiss) },
        title = { Text(stringResource(R.string.pref_secondary_printers_centros)) },
        text = {
            Column {
                centros.forEach { centro ->
                    val code = centro.codigo.toString()
                    // Tapping anywhere on the row flips membership. With {"1"} selected, tapping
                    // centre 2 gives {"1","2"}, and tapping centre 1 then gives {"2"}.
                    Row(modifier = Modifier.fillMaxWidth().clickable { selected = selected.toMutableSet().apply { if (contains(code)) remove(code) else add(code) } }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox sets membership from the checked value it reports rather
                        // than flipping, so it reaches the same result as a row tap.
                        Checkbox(selected.contains(code), { checked -> selected = selected.toMutableSet().apply { if (checked) add(code) else remove(code) } })
                        Spacer(Modifier.width(8.dp))
                        // Falls back to the code when a centre has no description.
                        Text(centro.descricao ?: code, fontSize = 14.sp)
                    }
                }
            }
        }
    )
}

/**
 * Starts from a new PrinterConfig rather than the one being edited, so only these six values come
 * from the form. Text that does not parse as an integer falls back to a default. For example, "4
 * 8" for lines before cut gives 5, and "abc" for characters per line gives 42.
 */
private fun buildConfig(enabled: Boolean, ip: String, cut: Boolean, linesCut: String, charsLine: String, centros: Set<String>) = PrinterConfig().apply { this.isEnabled = enabled; setIPAddress(ip); this.isPaperCut = cut; setLinesCut(linesCut.toIntOrNull() ?: 5); setCharsLine(charsLine.toIntOrNull() ?: 42); setCentroProd(centros) }
