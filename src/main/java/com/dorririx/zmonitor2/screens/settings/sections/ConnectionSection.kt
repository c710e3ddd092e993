/*
 * Builds the connection part of the settings screen: a connection-mode picker, a collapsible
 * web-service group of SQL fields, and demo-mode controls. Each preference is read from the view
 * model by string key on every recomposition and written back through setString under the same
 * key. Expansion and the database-test flag come from the UiState instead. The mode string decides
 * which parts are active: "0" or "2" enable the SQL group, while "1" adds the demo notice and
 * reset action.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem
import com.dorririx.zmonitor2.screens.settings.SettingsListItem
import com.dorririx.zmonitor2.screens.settings.SettingsSubSection
import com.dorririx.zmonitor2.screens.settings.SettingsTextItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

@Composable
fun ConnectionSection(
    viewModel: SettingsViewModel,
    state: SettingsViewModel.UiState
) {
    val connectionMode = viewModel.getString("prefConnectionMode")
    // Any other mode value, including "1" or an unknown string, leaves the SQL group disabled.
    val isSqlMode = connectionMode == "0" || connectionMode == "2"
    val isDemoMode = connectionMode == "1"

    // remember(viewModel) keeps each callback lambda as the same instance across recompositions,
    // creating a new one only when the view model instance changes.
    SettingsListItem(
        title = stringResource(R.string.pref_connectionModeTitle),
        entries = stringArrayResource(R.array.ConnectionMode).toList(),
        entryValues = stringArrayResource(R.array.ConnectionModeValues).toList(),
        currentValue = connectionMode,
        onValueChange = remember(viewModel) { { viewModel.setString("prefConnectionMode", it) } }
    )

    // The expanded state is keyed by "sql" in state.expandedSections, and the toggle uses the same
    // key, so they must stay in sync. In demo mode the group is still composed but gets enabled =
    // false.
    SettingsSubSection(
        title = stringResource(R.string.pref_webservice),
        isExpanded = state.expandedSections.contains("sql"),
        onToggle = remember(viewModel) { { viewModel.toggleSection("sql") } },
        enabled = isSqlMode
    ) {
        SettingsTextItem(
            title = stringResource(R.string.pref_hostname),
            summary = stringResource(R.string.pref_hostname_summary),
            value = viewModel.getString("prefHostname"),
            onValueChange = remember(viewModel) { { viewModel.setString("prefHostname", it) } }
        )
        SettingsTextItem(
            title = stringResource(R.string.pref_user_name),
            summary = stringResource(R.string.pref_user_name_summary),
            value = viewModel.getString("prefUsername"),
            onValueChange = remember(viewModel) { { viewModel.setString("prefUsername", it) } }
        )
        // isPassword is set only here, so the other text fields get the item's default for that
        // parameter.
        SettingsTextItem(
            title = stringResource(R.string.pref_pwd),
            summary = stringResource(R.string.pref_pwd_summary),
            value = viewModel.getString("prefPwd"),
            onValueChange = remember(viewModel) { { viewModel.setString("prefPwd", it) } },
            isPassword = true
        )
        SettingsTextItem(
            title = stringResource(R.string.pref_database),
            summary = stringResource(R.string.pref_database_summary),
            value = viewModel.getString("prefDatabase"),
            onValueChange = remember(viewModel) { { viewModel.setString("prefDatabase", it) } }
        )

        // While state.isTestingDb is true the test action is disabled, so no second test can be
        // started from this item until the flag clears.
        SettingsActionItem(
            title = stringResource(R.string.pref_databasetest),
            summary = stringResource(R.string.pref_databasetest_summary),
            onClick = remember(viewModel) { { viewModel.testDatabase() } },
            enabled = !state.isTestingDb
        )
    }
    
    // Only the exact value "1" reaches this block, so mode "2" gets the SQL group but no demo
    // notice or reset.
    if (isDemoMode) {
        Text(
            text = stringResource(R.string.pref_demoModeInfo),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.primary
        )
        
        // Unlike the database test, the reset action has no enabled condition.
        SettingsActionItem(
            title = stringResource(R.string.pref_demoModeReset),
            summary = stringResource(R.string.pref_demoModeResetSummary),
            onClick = remember(viewModel) { { viewModel.resetDemoData() } }
        )
    }
}
