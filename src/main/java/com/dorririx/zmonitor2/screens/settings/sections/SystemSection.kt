/*
 * Renders the System settings section as a flat series of Compose items that read their current
 * values from SettingsViewModel and write each change straight back through its setters, so every
 * item reflects the stored value on the next recomposition. Language and theme are list pickers
 * whose stored string values line up by position with their labels. Read-only mode, startup launch
 * and the permission flags are boolean switches. The keyboard settings come from KeyboardSection,
 * and the terminal identifier is shown from UiState.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.screens.settings.SettingsInfoItem
import com.dorririx.zmonitor2.screens.settings.SettingsListItem
import com.dorririx.zmonitor2.screens.settings.SettingsSubSection
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsTextItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel
import com.dorririx.zmonitor2.util.LocaleController
import com.dorririx.zmonitor2.util.SupervisorPin

/**
 * Seção "Sistema".
 */
@Composable
fun SystemSection(
    viewModel: SettingsViewModel,
    state: SettingsViewModel.UiState
) {
    // The five labels pair by index with LocaleController.supportedTags, so that list must keep
    // the same order and length, starting with the system-default entry; the value is read via
    // Prefs.language and saved under Prefs.language.key.
    SettingsListItem(
        title         = stringResource(R.string.pref_language),
        items         = listOf(
            stringResource(R.string.languageSystem),
            stringResource(R.string.languagePt),
            stringResource(R.string.languageEn),
            stringResource(R.string.languageEs),
            stringResource(R.string.languageFr)
        ),
        values        = LocaleController.supportedTags,
        currentValue  = viewModel.getString(Prefs.language),
        onValueChange = { viewModel.setString(Prefs.language.key, it) }
    )

    // The theme is stored as "0", "1" or "2", matched by position to the light, dark and
    // high-contrast labels; reads and writes use the same literal key "prefAppTheme".
    SettingsListItem(
        title         = stringResource(R.string.pref_appTheme),
        items         = listOf(
            stringResource(R.string.themeLight), stringResource(R.string.themeDark),
            stringResource(R.string.themeHighContrast)
        ),
        values        = listOf("0", "1", "2"),
        currentValue  = viewModel.getString("prefAppTheme"),
        onValueChange = { viewModel.setString("prefAppTheme", it) }
    )

    // The read-only flag is saved under "prefReadOnly", the same key used to read it back.
    SettingsSwitchItem(
        title         = stringResource(R.string.pref_ReadOnly),
        description   = stringResource(R.string.pref_ReadOnlySummary),
        checked       = viewModel.getBool("prefReadOnly"),
        onCheckedChange = { viewModel.setBool("prefReadOnly", it) },
    )

    // Keyboard settings render in place here, between read-only mode and the permissions group,
    // sharing this section's view model and state.
    KeyboardSection(viewModel, state)

    // Expansion is tracked by the string "permissions" in state.expandedSections, and
    // toggleSection flips it, so both uses of the string must match.
    SettingsSubSection(
        title      = stringResource(R.string.pref_Permission),
        isExpanded = state.expandedSections.contains("permissions"),
        onToggle   = { viewModel.toggleSection("permissions") }
    ) {
        // The PIN passes through SupervisorPin.normalize both when read and before it is saved, so
        // the shown state and the stored value go through the same rule; input is limited to six
        // numeric characters, and an empty result shows the hint summary instead of the mask.
        val pin = SupervisorPin.normalize(viewModel.getString(Prefs.supervisorPin.key))
        // The stored PIN is never shown; a fixed mask stands in for it once set.
        SettingsTextItem(
            title         = stringResource(R.string.pref_supervisorPin),
            value         = if (pin.isEmpty()) stringResource(R.string.pref_supervisorPin_summary) else "••••••",
            currentValue  = pin,
            onValueChange = { viewModel.setString(Prefs.supervisorPin.key, SupervisorPin.normalize(it)) },
            isPassword    = true,
            numericOnly   = true,
            maxLength     = 6
        )
        // Each permission switch reads and writes one literal preference key, and the two copies
        // of that string must stay identical for the toggle to persist.
        SettingsSwitchItem(
            title = stringResource(R.string.pref_allowCancelLine),
            checked = viewModel.getBool("prefAllowCancelLine"),
            onCheckedChange = { viewModel.setBool("prefAllowCancelLine", it) },
        )
        SettingsSwitchItem(
            title = stringResource(R.string.pref_allowTransferLine),
            checked = viewModel.getBool("prefAllowTransferLine"),
            onCheckedChange = { viewModel.setBool("prefAllowTransferLine", it) },
        )
        SettingsSwitchItem(
            title = stringResource(R.string.pref_allowChangeCentros),
            checked = viewModel.getBool("prefAllowChangeCentros"),
            onCheckedChange = { viewModel.setBool("prefAllowChangeCentros", it) },
        )
        // Esgotados (sold-out) feature toggle.
        SettingsSwitchItem(
            title = stringResource(R.string.pref_EnableEsgotados),
            checked = viewModel.getBool("prefEnableEsgotados"),
            onCheckedChange = { viewModel.setBool("prefEnableEsgotados", it) },
        )
        SettingsSwitchItem(
            title = stringResource(R.string.pref_allowRecover),
            description = stringResource(R.string.pref_allowRecover_summary),
            checked = viewModel.getBool("prefAllowRecover"),
            onCheckedChange = { viewModel.setBool("prefAllowRecover", it) },
        )
        SettingsSwitchItem(
            title = stringResource(R.string.pref_allowClear),
            description = stringResource(R.string.pref_allowClear_summary),
            checked = viewModel.getBool("prefAllowClear"),
            onCheckedChange = { viewModel.setBool("prefAllowClear", it) },
        )
        SettingsSwitchItem(
            title = stringResource(R.string.pref_allowSendMessages),
            description = stringResource(R.string.pref_allowSendMessages_summary),
            checked = viewModel.getBool("prefAllowSendMessages"),
            onCheckedChange = { viewModel.setBool("prefAllowSendMessages", it) },
        )
    }

    // Launch at boot is persisted under "prefRunOnStartup".
    SettingsSwitchItem(
        title         = stringResource(R.string.pref_bootStartup),
        description   = stringResource(R.string.pref_bootStartupSummary),
        checked       = viewModel.getBool("prefRunOnStartup"),
        onCheckedChange = { viewModel.setBool("prefRunOnStartup", it) }
    )

    // The terminal ID comes from UiState rather than a preference and has no change callback, so
    // it is display-only.
    SettingsInfoItem(
        title = stringResource(R.string.pref_terminalId),
        value = state.terminalId
    )
}
