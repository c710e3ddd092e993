/*
 * Renders the Backup part of the settings screen as a composable that reads a UiState snapshot and
 * sends every click to a SettingsViewModel request method. One busy flag, derived from three state
 * flags, gates all four action buttons. The profile sub-section opens and closes through the
 * "backupProfiles" key in state.expandedSections, which toggleSection flips. The caller must pass
 * the state that belongs to the same view model.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem
import com.dorririx.zmonitor2.screens.settings.SettingsSubSection
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

/**
 * Settings → Backup section: export / import of the local settings, plus
 * profiles (save / import) grouped in an expandable sub-section.
 *
 * While an export, import or profile operation is in flight
 * ([SettingsViewModel.UiState.isExporting] / [SettingsViewModel.UiState.isImporting] /
 * [SettingsViewModel.UiState.isProfileBusy]) the action buttons are disabled.
 * The profile actions are also disabled when profiles are not available.
 */
@Composable
fun BackupSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState) {
    // Any single flag disables everything; for example, isImporting true with the others false
    // gives busy true, so export and both profile actions are off as well.
    val busy = state.isExporting || state.isImporting || state.isProfileBusy

    Text(
        text = stringResource(R.string.prefBackupInfo),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    // remember(viewModel) keeps the same click lambda across recompositions for as long as the
    // view model instance is unchanged.
    SettingsActionItem(
        title = stringResource(R.string.prefExportSettings),
        summary = stringResource(R.string.prefExportSettingsSummary),
        onClick = remember(viewModel) { { viewModel.requestExport() } },
        enabled = !busy,
        modifier = Modifier.testTag("Settings_BtnExport"),
    )
    SettingsActionItem(
        title = stringResource(R.string.prefImportSettings),
        summary = stringResource(R.string.prefImportSettingsSummary),
        onClick = remember(viewModel) { { viewModel.requestImport() } },
        enabled = !busy,
        modifier = Modifier.testTag("Settings_BtnImport"),
    )
    // The key string here and the one passed to toggleSection must match, or the toggle would
    // never open this group.
    SettingsSubSection(
        title = stringResource(R.string.prefProfilesGroup),
        expanded = "backupProfiles" in state.expandedSections,
        onToggle = remember(viewModel) { { viewModel.toggleSection("backupProfiles") } },
    ) {
        // This is read while the sub-section content composes, and it drives both the enabled
        // state and the summary text of both profile buttons.
        val canManageProfiles = viewModel.areProfilesAvailable()
        // When profiles are unavailable, the summary is replaced by the shared prefProfileNoServer
        // text.
        SettingsActionItem(
            title = stringResource(R.string.prefSaveProfile),
            summary = stringResource(
                if (canManageProfiles) R.string.prefSaveProfileSummary else R.string.prefProfileNoServer
            ),
            onClick = remember(viewModel) { { viewModel.requestSaveProfile() } },
            enabled = canManageProfiles && !busy,
            modifier = Modifier.testTag("Settings_BtnSaveProfile"),
        )
        // Uses the same gating as save, so both profile actions always agree.
        SettingsActionItem(
            title = stringResource(R.string.prefImportProfile),
            summary = stringResource(
                if (canManageProfiles) R.string.prefImportProfileSummary else R.string.prefProfileNoServer
            ),
            onClick = remember(viewModel) { { viewModel.requestImportProfile() } },
            enabled = canManageProfiles && !busy,
            modifier = Modifier.testTag("Settings_BtnImportProfile"),
        )
    }
}
