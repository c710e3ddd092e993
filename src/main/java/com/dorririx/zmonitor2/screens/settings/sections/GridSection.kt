/*
 * Renders the grid settings as a fixed sequence of list, switch and action rows, each bound to a
 * named preference key in SettingsViewModel. Each row reads its current value with getString or
 * getBool and writes the user's choice back with setString or setBool under the same key. The
 * table-group-actions switch depends on the stored group-by value, so those two rows are coupled
 * through the prefGroupBy key.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.GroupByType
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem
import com.dorririx.zmonitor2.screens.settings.SettingsListItem
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

/**
 * Rows appear on screen in the order they are called here, so reordering the calls reorders the
 * settings list.
 */
@Composable
fun GridSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState) {
    // Labels and stored values come from two separate array resources, so an entry added to one
    // array needs a matching entry in the other.
    SettingsListItem(
        title = stringResource(R.string.pref_pedidos_order),
        options = stringArrayResource(R.array.PedOrder).toList(),
        values = stringArrayResource(R.array.PedOrderValues).toList(),
        currentValue = viewModel.getString("prefPedOrder"),
        { viewModel.setString("prefPedOrder", it) }
    )
    SettingsListItem(
        title = stringResource(R.string.pref_num_cols),
        options = stringArrayResource(R.array.NumCols).toList(),
        values = stringArrayResource(R.array.NumColsValues).toList(),
        currentValue = viewModel.getString("prefNumCols"),
        { viewModel.setString("prefNumCols", it) }
    )
    SettingsListItem(
        title = stringResource(R.string.pref_sort_order),
        options = stringArrayResource(R.array.SortOrder).toList(),
        values = stringArrayResource(R.array.SortOrderValues).toList(),
        currentValue = viewModel.getString("prefSortOrder"),
        { viewModel.setString("prefSortOrder", it) }
    )
    // The stored prefGroupBy value is also compared, as a string, with
    // GroupByType.TABLE_NUMBER.key.toString() further down. The GroupByValues entry for table
    // grouping must equal that exact text, or the table-group-actions switch never becomes
    // enabled.
    SettingsListItem(
        title = stringResource(R.string.pref_groupby),
        options = stringArrayResource(R.array.GroupBy).toList(),
        values = stringArrayResource(R.array.GroupByValues).toList(),
        currentValue = viewModel.getString("prefGroupBy"),
        { viewModel.setString("prefGroupBy", it) }
    )

    // Table group actions only apply when grouping by table number
    SettingsSwitchItem(
        title = stringResource(R.string.pref_tableGroupActions),
        summary = stringResource(R.string.pref_tableGroupActionsSummary),
        checked = viewModel.getBool("prefTableGroupActions"),
        onChange = { viewModel.setBool("prefTableGroupActions", it) },
        enabled = viewModel.getString("prefGroupBy") == GroupByType.TABLE_NUMBER.key.toString()
    )
    // This uses its own key, prefSortOrderLines, apart from prefSortOrder, so the two sort
    // settings are stored and changed independently.
    SettingsListItem(
        title = stringResource(R.string.pref_sort_order_lines),
        options = stringArrayResource(R.array.SortOrderLines).toList(),
        values = stringArrayResource(R.array.SortOrderLinesValues).toList(),
        currentValue = viewModel.getString("prefSortOrderLines"),
        { viewModel.setString("prefSortOrderLines", it) }
    )
    // Stores nothing itself; a tap only calls requestWallpaperPick on the view model.
    SettingsActionItem(
        title = stringResource(R.string.pref_logo),
        onClick = { viewModel.requestWallpaperPick() }
    )
    // No summary is passed here, so this row relies on the default value of SettingsSwitchItem's
    // summary parameter.
    SettingsSwitchItem(
        title = stringResource(R.string.pref_summary_panel),
        checked = viewModel.getBool("prefShowSummaryPanel"),
        onChange = { viewModel.setBool("prefShowSummaryPanel", it) }
    )
    // Every switch passes the same key string to both getBool and setBool. A mismatch between the
    // two would show one preference while writing another.
    SettingsSwitchItem(
        title = stringResource(R.string.pref_ShowDeliveryOnTop),
        summary = stringResource(R.string.pref_ShowDeliveryOnTopSummary),
        checked = viewModel.getBool("prefShowDeliveryOnTop"),
        onChange = { viewModel.setBool("prefShowDeliveryOnTop", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_ShowInfoOnBottom),
        summary = stringResource(R.string.pref_ShowInfoOnBottomSummary),
        checked = viewModel.getBool("prefShowInfoOnBottom"),
        onChange = { viewModel.setBool("prefShowInfoOnBottom", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_ShowOnlyToday),
        summary = stringResource(R.string.pref_ShowOnlyTodaySummary),
        checked = viewModel.getBool("prefShowOnlyToday"),
        onChange = { viewModel.setBool("prefShowOnlyToday", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_ShowSuspended),
        summary = stringResource(R.string.pref_ShowSuspendedSummary),
        checked = viewModel.getBool("prefShowSuspended"),
        onChange = { viewModel.setBool("prefShowSuspended", it) }
    )
    // The string resource names start with a doubled pref prefix, while the preference key does
    // not. Only the key strings in getBool and setBool have to match each other.
    SettingsSwitchItem(
        title = stringResource(R.string.pref_prefShowCancelledUntilDismissed),
        summary = stringResource(R.string.pref_prefShowCancelledUntilDismissedSummary),
        checked = viewModel.getBool("prefShowCancelledUntilDismissed"),
        onChange = { viewModel.setBool("prefShowCancelledUntilDismissed", it) }
    )
}
