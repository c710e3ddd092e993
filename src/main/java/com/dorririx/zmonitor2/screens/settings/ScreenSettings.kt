/*
 * Shows the settings screen as either a list of categories or the page of one category, switching
 * between them through a category id held in `rememberSaveable`, so the open page survives
 * recreation. The screen state comes from `viewModel.uiState`, and the same `state` object is
 * passed to most section composables. Every dialog is composed after the main column and shows
 * while its field in `state` is set, such as a flag, a non-null object or a resource id. Every
 * dialog button calls back into the view model. The import-result and language dialogs can also
 * restart the process through ProcessPhoenix.
 */
package com.dorririx.zmonitor2.screens.settings

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jakewharton.processphoenix.ProcessPhoenix
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.activity.MainActivity
import com.dorririx.zmonitor2.config.SettingsXml
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton
import com.dorririx.zmonitor2.util.Global

/**
 * Entry point of the screen. `onFinish` closes it from the root, and `onNavigateToPrinterManager`
 * is passed only to the printing section.
 */
@Composable
fun ScreenSettings(
    viewModel: SettingsViewModel,
    onNavigateToPrinterManager: () -> Unit,
    onFinish: () -> Unit
) {
    // Collects the view model's state flow only while the lifecycle is at least started. Each new
    // value recomposes the page and every dialog below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberSaveable para sobreviver a recriações.
    var selectedCategoryId by rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Read again from `Global` on every recomposition. It picks the summary text of the "zsroi"
    // category and is the only category whose `enabled` argument is not left to its default.
    val isZsroiActive = Global.isZsroiInvoiceStatusAvailable(context)

    // The list is rebuilt and its strings re-resolved on each recomposition. Its order is the
    // display order. Each id must match a branch of the `when` below and also forms the test tags
    // `Settings_Cat_<id>` and `Settings_Section_<id>`.
    val categories = listOf(
        SettingsCategory("connection", stringResource(R.string.pref_connection), stringResource(R.string.settingsCatConnectionSummary)),
        SettingsCategory("production", stringResource(R.string.settingsCatProduction), stringResource(R.string.settingsCatProductionSummary)),
        SettingsCategory("printing", stringResource(R.string.pref_printing), stringResource(R.string.pref_printing_summary)),
        SettingsCategory("cards", stringResource(R.string.settingsCatCards), stringResource(R.string.settingsCatCardsSummary)),
        SettingsCategory("grid", stringResource(R.string.settingsCatGrid), stringResource(R.string.settingsCatGridSummary)),
        SettingsCategory("sounds", stringResource(R.string.settingsCatSounds), stringResource(R.string.settingsCatSoundsSummary)),
        SettingsCategory("takeaway", stringResource(R.string.pref_takeAwayModeConfig), stringResource(R.string.pref_takeAwayModeConfigSummary)),
        SettingsCategory("zsroi", stringResource(R.string.prefZSROI), stringResource(if (isZsroiActive) R.string.prefZSROISummary else R.string.prefZSROIUnavailable), isZsroiActive),
        SettingsCategory("system", stringResource(R.string.settingsCatSystem), stringResource(R.string.settingsCatSystemSummary)),
        SettingsCategory("backup", stringResource(R.string.settingsCatBackup), stringResource(R.string.settingsCatBackupSummary)),
        SettingsCategory("diagnostics", stringResource(R.string.settingsCatDiagnostics), stringResource(R.string.settingsCatDiagnosticsSummary))
    )

    // A null or unmatched saved id gives null here, which shows the root list. For example, after
    // "grid" is chosen, the "grid" category is found and its page opens.
    val selectedCategory = categories.firstOrNull { it.id == selectedCategoryId }

    // Voltar Android:
    // - em categorias: volta para a lista;
    // - no root: termina o ecrã (onFinish).
    BackHandler {
        // This handler is always enabled, so it intercepts every system back press on this screen.
        // Inside a category it only clears the selection and does not leave the screen.
        if (selectedCategory != null) selectedCategoryId = null
        else {
            onFinish()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("Settings_Root")
    ) {
        // Exactly one of the root list or the category page is composed at a time, so leaving a
        // page disposes its composition.
        if (selectedCategory == null) {
            // ROOT: lista de categorias
            SettingsRootContent(
                versionLabel = state.versionLabel,
                categories = categories,
                onCategoryClick = { id -> selectedCategoryId = id },
                onBack = onFinish,
            )
        } else {
            // CATEGORIA: usa key() para recompor a sub-página com os dados corretos.
            key(selectedCategory.id) {
                // The `when` has no `else`, so an id without a branch would render the header and
                // an empty card. The sections take different arguments: "production" takes none,
                // and "diagnostics" takes only the view model.
                SettingsCategoryPage(
                    category = selectedCategory,
                    onBack = { selectedCategoryId = null },
                    content = {
                        when (selectedCategory.id) {
                            "connection" -> com.dorririx.zmonitor2.screens.settings.sections.ConnectionSection(viewModel, state)
                            "production" -> com.dorririx.zmonitor2.screens.settings.sections.ProductionSection()
                            "printing" -> com.dorririx.zmonitor2.screens.settings.sections.PrintingSection(viewModel, state, onNavigateToPrinterManager)
                            "cards" -> com.dorririx.zmonitor2.screens.settings.sections.CardsSection(viewModel, state)
                            "grid" -> com.dorririx.zmonitor2.screens.settings.sections.GridSection(viewModel, state)
                            "sounds" -> com.dorririx.zmonitor2.screens.settings.sections.SoundsSection(viewModel, state)
                            "takeaway" -> com.dorririx.zmonitor2.screens.settings.sections.TakeAwaySection(viewModel, state)
                            "zsroi" -> com.dorririx.zmonitor2.screens.settings.sections.ZsroiSection(viewModel, state)
                            "system" -> com.dorririx.zmonitor2.screens.settings.sections.SystemSection(viewModel, state)
                            "backup" -> com.dorririx.zmonitor2.screens.settings.sections.BackupSection(viewModel, state)
                            "diagnostics" -> com.dorririx.zmonitor2.screens.settings.sections.DiagnosticsSection(viewModel)
                        }
                    }
                )
            }
        }
    }

    // ============================================================
    // Diálogos
    // ============================================================

    if (state.showPerformanceWarning) {
        // Tapping outside the dialog and pressing OK both call the same dismiss method, so either
        // one clears the warning the same way.
        AlertDialog(
            onDismissRequest = { viewModel.dismissPerformanceWarning() },
            confirmButton = { ZsPrimaryButton(text = stringResource(R.string.ok), onClick = { viewModel.dismissPerformanceWarning() }) },
            title = { Text(stringResource(R.string.prefPerformanceWarningTitle)) },
            text = { Text(stringResource(R.string.prefPerformanceWarningMsg)) }
        )
    }

    // The success summary and the missing-printer flag are read from the same state object.
    // Closing the dialog uses `dismissImportResult`, which the import error dialog below also
    // uses.
    state.importResult?.let { summary ->
        ImportResultDialog(summary, state.importedPrinterMissing) { viewModel.dismissImportResult() }
    }

    // Choosing, deleting and starting a new profile are all forwarded to the view model. The
    // picker does not close itself; it shows for as long as `profilePicker` is non-null.
    state.profilePicker?.let { picker ->
        ProfilePickerDialog(
            picker = picker,
            onProfileChosen = { p -> viewModel.onProfileChosen(p) },
            onRequestDelete = { p -> viewModel.requestDeleteProfile(p) },
            onStartNaming = { viewModel.startNamingProfile() },
            onDismiss = { viewModel.dismissProfilePicker() },
        )
    }

    // `nome` is not passed here, so the form shows an editable name field that starts empty.
    if (state.isNamingProfile) {
        ProfileFormDialog(
            title = stringResource(R.string.prefProfileNewEntry),
            onConfirm = { nome, descricao -> viewModel.onNewProfileName(nome, descricao) },
            onDismiss = { viewModel.cancelNamingProfile() },
        )
    }

    // `nome` is passed, which hides the name field. The confirm lambda ignores the name argument
    // and sends only the edited description, so the profile keeps its name.
    state.profileToOverwrite?.let { alvo ->
        ProfileFormDialog(
            title = stringResource(R.string.prefProfileOverwriteTitle),
            message = stringResource(R.string.prefProfileOverwriteMsg, alvo.nome),
            nome = alvo.nome,
            descricao = alvo.descricao.orEmpty(),
            onConfirm = { _, descricaoNova -> viewModel.confirmOverwriteProfile(descricaoNova) },
            onDismiss = { viewModel.dismissOverwriteProfile() },
        )
    }

    // Second step after the delete icon in the picker. The profile is deleted only when OK here
    // calls `confirmDeleteProfile`.
    state.profileToDelete?.let { alvo ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissDeleteProfile() },
            confirmButton = { ZsPrimaryButton(text = stringResource(R.string.ok), onClick = { viewModel.confirmDeleteProfile() }) },
            dismissButton = { ZsSecondaryButton(text = stringResource(R.string.cancel), onClick = { viewModel.dismissDeleteProfile() }) },
            title = { Text(stringResource(R.string.prefProfileDeleteTitle)) },
            text = { Text(stringResource(R.string.prefProfileDeleteMsg, alvo.nome)) }
        )
    }

    // Holds a string resource id for the message, not text. It is dismissed through
    // `dismissImportResult`, the same call as the success dialog.
    state.importErrorRes?.let { resId ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissImportResult() },
            confirmButton = { ZsPrimaryButton(text = stringResource(R.string.ok), onClick = { viewModel.dismissImportResult() }) },
            title = { Text(stringResource(R.string.prefImportTitle)) },
            text = { Text(stringResource(resId)) }
        )
    }

    // Aviso de idioma: oferece reiniciar a app.
    if (state.showLanguageRestart) {
        // The context is captured here because the `onClick` lambda below is not composable and
        // cannot read `LocalContext`.
        val ctx = LocalContext.current
        // "Restart" first clears the flag and then calls `triggerRebirth`, which restarts the
        // process and launches `MainActivity`. The secondary "OK" only clears the flag and does
        // not restart.
        AlertDialog(
            onDismissRequest = { viewModel.dismissLanguageRestart() },
            confirmButton = {
                ZsPrimaryButton(
                    text = stringResource(R.string.pref_restartAppBtn),
                    onClick = {
                        viewModel.dismissLanguageRestart()
                        ProcessPhoenix.triggerRebirth(ctx, Intent(ctx, MainActivity::class.java))
                    },
                )
            },
            dismissButton = { ZsSecondaryButton(text = stringResource(R.string.ok), onClick = { viewModel.dismissLanguageRestart() }) },
            title = { Text(stringResource(R.string.pref_language_restart_title)) },
            text = { Text(stringResource(R.string.pref_language_restart_msg)) }
        )
    }
}

/**
 * Diálogo de escolha de perfil. Modo "Guardar" mostra acção "Novo perfil" no topo; modo
 * "Importar" não a mostra. Cada linha tem o nome do perfil e, à direita, um botão de apagar.
 */
@Composable
private fun ProfilePickerDialog(
    picker: SettingsViewModel.ProfilePicker,
    onProfileChosen: (com.dorririx.zmonitor2.model.ConfigProfile) -> Unit,
    onRequestDelete: (com.dorririx.zmonitor2.model.ConfigProfile) -> Unit,
    onStartNaming: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Any mode other than `GUARDAR` is treated as import, for the title and for hiding the
    // new-profile entry.
    val ehGuardar = picker.mode == SettingsViewModel.ProfilePickerMode.GUARDAR

    // The dialog's only button cancels. A profile is chosen by tapping its row, not by confirming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ZsSecondaryButton(text = stringResource(R.string.cancel), onClick = onDismiss) },
        title = {
            Text(
                stringResource(
                    if (ehGuardar) R.string.prefProfilePickerSave else R.string.prefProfilePickerImport
                )
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag("Settings_ProfileList")
            ) {
                // Only in save mode. Tapping it calls `onStartNaming`, and the view model then
                // sets `isNamingProfile`, which shows the name form.
                if (ehGuardar) {
                    Text(
                        text = stringResource(R.string.prefProfileNewEntry),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onStartNaming)
                            .padding(vertical = 12.dp)
                            .testTag("Settings_BtnNewProfile"),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                    )
                }

                // In save mode the empty notice sits below the new-profile entry, so the user can
                // still create the first profile.
                if (picker.profiles.isEmpty()) {
                    Text(
                        text = stringResource(R.string.prefProfileListEmpty),
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }

                // Rows are emitted in list order without keys, so Compose matches them by
                // position.
                for (perfil in picker.profiles) {
                    ProfileRow(
                        profile = perfil,
                        onClick = { onProfileChosen(perfil) },
                        onDelete = { onRequestDelete(perfil) },
                    )
                }
            }
        }
    )
}

@Composable
private fun ProfileRow(
    profile: com.dorririx.zmonitor2.model.ConfigProfile,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // The clickable column has `weight(1f)` and takes all width left after the icon button. This
    // keeps a tap on delete separate from a tap that chooses the profile.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onClick)
                .padding(vertical = 8.dp)
        ) {
            Text(text = profile.nome, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
            // Builds the secondary line from the non-blank parts in a fixed order: description,
            // then the app version prefixed with "v", then the first 16 characters of `criadoEm`.
            // For example, with description "Bar", version "3" and a null `criadoEm`, the line is
            // "Bar  ·  v3".
            val nota = listOfNotNull(
                profile.descricao?.takeIf { it.isNotBlank() },
                profile.versaoApp?.takeIf { it.isNotBlank() }?.let { "v$it" },
                profile.criadoEm?.takeIf { it.isNotBlank() }?.take(16),
            ).joinToString("  ·  ")
            // The line is empty, and therefore hidden, when all three fields are null or blank.
            if (nota.isNotEmpty()) {
                Text(
                    text = nota,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        }
        // This only requests deletion; the confirmation dialog in `ScreenSettings` does the rest.
        IconButton(onClick = onDelete) {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = stringResource(R.string.prefProfileDeleteConfirm),
                tint = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Formulário genérico de nome+descrição usado tanto para "Novo perfil" como para "Substituir
 * perfil existente". No modo overwrite (`nome` preenchido) o campo de nome não é mostrado;
 * os valores atuais são pré-carregados via `nome`/`descricao`.
 */
@Composable
private fun ProfileFormDialog(
    title: String,
    onConfirm: (nome: String, descricao: String) -> Unit,
    onDismiss: () -> Unit,
    message: String? = null,
    nome: String? = null,
    descricao: String = "",
) {
    // `rememberSaveable` without keys uses the arguments only for the initial value. If the caller
    // later passes a different `nome` or `descricao`, the fields keep what was typed.
    val nameState = rememberSaveable { mutableStateOf(nome ?: "") }
    val descriptionState = rememberSaveable { mutableStateOf(descricao) }
    // Any non-null `nome` counts as overwrite mode, even an empty string.
    val nomeReadOnly = nome != null
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ZsPrimaryButton(
                text = stringResource(R.string.ok),
                onClick = { onConfirm(nameState.value, descriptionState.value) },
            )
        },
        dismissButton = { ZsSecondaryButton(text = stringResource(R.string.cancel), onClick = onDismiss) },
        title = { Text(title) },
        text = {
            Column {
                // The optional message goes above the fields, followed by a 12 dp gap.
                if (message != null) {
                    Text(message, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                }
                // In overwrite mode the name field is not shown, but `nameState` still holds the
                // passed name and is sent to `onConfirm`.
                if (!nomeReadOnly) {
                    OutlinedTextField(
                        value = nameState.value,
                        onValueChange = { nameState.value = it },
                        label = { Text(stringResource(R.string.prefProfileNameLabel)) },
                        singleLine = true,
                        modifier = Modifier.testTag("Settings_ProfileNameField"),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                // The description is always editable and single-line in both modes.
                OutlinedTextField(
                    value = descriptionState.value,
                    onValueChange = { descriptionState.value = it },
                    label = { Text(stringResource(R.string.prefProfileDescriptionLabel)) },
                    singleLine = true,
                    modifier = Modifier.testTag("Settings_ProfileDescriptionField"),
                )
            }
        }
    )
}

@Composable
private fun ImportResultDialog(
    summary: SettingsXml.ImportSummary,
    importedPrinterMissing: Boolean,
    onDismiss: () -> Unit
) {
    // Captured for the restart lambda, which cannot read composition locals.
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ZsPrimaryButton(text = stringResource(R.string.pref_restartAppBtn), onClick = {
                onDismiss()
                ProcessPhoenix.triggerRebirth(ctx, Intent(ctx, MainActivity::class.java))
            })
        },
        dismissButton = { ZsSecondaryButton(text = stringResource(R.string.ok), onClick = onDismiss) },
        title = { Text(stringResource(R.string.prefImportTitle)) },
        text = {
            Column {
                // States how many settings were applied.
                Text(stringResource(R.string.prefImportDone, summary.applied))
                // The breakdown of unknown, invalid and non-importable settings appears only when
                // the total ignored is above zero.
                if (summary.ignored > 0) {
                    Text(
                        stringResource(
                            R.string.prefImportSummaryLine,
                            summary.ignoredUnknown, summary.ignoredInvalid, summary.ignoredNonImportable
                        )
                    )
                }
                // An extra notice appears when `importedPrinterMissing` is set by the caller.
                if (importedPrinterMissing) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(stringResource(R.string.prefImportPrinterNotice))
                }
                // The restart hint is always shown. The primary button restarts the process after
                // dismissing, while "OK" only dismisses.
                Spacer(modifier = Modifier.height(8.dp))
                Text(stringResource(R.string.prefImportRestartMsg))
            }
        }
    )
}

/**
 * Root page: a header with the version label above a scrolling list of the categories.
 */
@Composable
private fun SettingsRootContent(
    versionLabel: String,
    categories: List<SettingsCategory>,
    onCategoryClick: (String) -> Unit,
    onBack: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // This header alone gets the version label and the back test tag. Its back action calls
        // `onFinish` directly, the same as the system back from the root.
        SettingsCategoryHeader(
            title = stringResource(R.string.action_settings),
            onBack = onBack,
            versionLabel = versionLabel,
            backTestTag = "Settings_BtnBack"
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(12.dp))
            // Each item is tagged `Settings_Cat_<id>` and receives its category's `enabled` value.
            // The click passes only the id, which the parent stores as the selection.
            categories.forEach { category ->
                SettingsCategoryItem(
                    title = category.title,
                    summary = category.summary,
                    onClick = { onCategoryClick(category.id) },
                    modifier = Modifier.testTag("Settings_Cat_${category.id}"),
                    enabled = category.enabled,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Category page: a header with the category title, above the section content wrapped in a rounded
 * card that scrolls.
 */
@Composable
private fun SettingsCategoryPage(
    category: SettingsCategory,
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // This header has no version label. Its back action clears the selection in the parent,
        // returning to the root list.
        SettingsCategoryHeader(title = category.title, onBack = onBack)

        // The scroll state is remembered inside the `key(category.id)` block in the parent, so
        // each category opens scrolled to the top.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("Settings_Section_${category.id}")
        ) {
            // 12 dp gap above the card, matching the root list's top spacing.
            Spacer(modifier = Modifier.height(12.dp))
            // Column com cor token do Material3
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceContainerLow)
                    .padding(vertical = 4.dp)
            ) {
                // The section composable chosen by the parent's `when` is drawn inside the card,
                // clipped to the medium shape.
                content()
            }
            // 16 dp bottom spacing, so the card does not touch the end of the scroll area.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
