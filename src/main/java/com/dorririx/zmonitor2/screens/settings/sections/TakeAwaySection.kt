/*
 * Builds the take-away settings block as a series of switches followed by a collapsible
 * client-screen subsection. Each switch reads its checked state with viewModel.getBool(key) and
 * writes toggles back through viewModel.setBool with the same string key. The state parameter is
 * used only to decide whether the subsection is expanded.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.settings.SettingsSubSection
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

@Composable
fun TakeAwaySection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState) {
    // The read and write keys are separate literals, so renaming a preference means changing both
    // strings, and also the showHeaderAction read further down, which uses this same key.
    SettingsSwitchItem(stringResource(R.string.pref_takeAwayMode), stringResource(R.string.pref_takeAwayMode_summary), viewModel.getBool("prefTakeAway"), {
        viewModel.setBool("prefTakeAway", it)
    })
    // Named arguments skip the summary text, so this switch shows only a title.
    SettingsSwitchItem(stringResource(R.string.pref_CentrosProdEnable), checked = viewModel.getBool("prefTakeAwayCentrosEnable"), onCheckedChange = {
        viewModel.setBool("prefTakeAwayCentrosEnable", it)
    })
    SettingsSwitchItem(stringResource(R.string.pref_ShowCentrosCount), stringResource(R.string.pref_ShowCentrosCountSummary), viewModel.getBool("prefShowCentrosCount"), {
        viewModel.setBool("prefShowCentrosCount", it)
    })
    SettingsSwitchItem(stringResource(R.string.pref_EnableAutoPrint), stringResource(R.string.pref_EnableAutoPrintSummary), viewModel.getBool("prefEnableAutoPrint"), {
        viewModel.setBool("prefEnableAutoPrint", it)
    })
    SettingsSwitchItem(stringResource(R.string.pref_EnableDeliverWithoutReady), stringResource(R.string.pref_EnableDeliverWithoutReadySummary), viewModel.getBool("prefEnableDeliverWithoutReady"), {
        viewModel.setBool("prefEnableDeliverWithoutReady", it)
    })
    SettingsSwitchItem(stringResource(R.string.pref_ShowUntilSetAllReady), stringResource(R.string.pref_ShowUntilSetAllReadySummary), viewModel.getBool("prefShowUntilSetAllReady"), {
        viewModel.setBool("prefShowUntilSetAllReady", it)
        // The warning runs only when the switch is turned on, after the new value has been stored;
        // turning it off stores false with no warning.
        if (it) viewModel.showPerformanceWarning()
    })
    SettingsSwitchItem(stringResource(R.string.pref_FinishInformativeReady), stringResource(R.string.pref_FinishInformativeSummary), viewModel.getBool("prefFinishInfoOrderLines"), {
        viewModel.setBool("prefFinishInfoOrderLines", it)
    })

    // The subsection is open when "clientscreen" is in state.expandedSections, and
    // viewModel.toggleSection flips that entry. showHeaderAction follows the take-away mode flag
    // read from "prefTakeAway".
    SettingsSubSection(
        title = stringResource(R.string.pref_ClientScreenConfig),
        isExpanded = state.expandedSections.contains("clientscreen"),
        onToggle = { viewModel.toggleSection("clientscreen") },
        showHeaderAction = viewModel.getBool("prefTakeAway")
    ) {
        ClientScreenSection(viewModel, state)
    }
}
