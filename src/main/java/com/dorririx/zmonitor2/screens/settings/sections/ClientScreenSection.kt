/*
 * Builds the client-screen part of the settings list as a fixed run of rows, each tied to one
 * preference key string. Every row reads its current value from the view model with getBool,
 * getString or getInt. User changes go back through the matching setter, through resetColor, or
 * through a request call. The view model owns all stored values, and this code only keeps each key
 * matched to its row.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem
import com.dorririx.zmonitor2.screens.settings.SettingsColorItem
import com.dorririx.zmonitor2.screens.settings.SettingsListItem
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsTextItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

/**
 * Each row uses the same literal key for its read and its write. A key changed in one place but
 * not the other would show one setting while saving into another.
 */
@Composable
fun ClientScreenSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState) {
    // The lambda receives the new checked value and passes it unchanged to setBool under the same
    // key it was read from.
    SettingsSwitchItem(
        title = stringResource(R.string.pref_launchClientScreen),
        description = stringResource(R.string.pref_launchClientScreen_summary),
        checked = viewModel.getBool("prefLaunchClientScreen"),
        onCheckedChange = { viewModel.setBool("prefLaunchClientScreen", it) }
    )
    // Only asks the view model to begin choosing a logo. This row shows no current value and
    // stores nothing itself.
    SettingsActionItem(
        title = stringResource(R.string.pref_ClientLogo),
        description = stringResource(R.string.pref_ClientLogoSummary),
        onClick = { viewModel.requestLogoPick() }
    )

    // Options are the labels shown and values are the strings saved, so selected and onSelect deal
    // in the saved string, not the label. The two lists come from separate resource arrays and
    // should keep the same length and order so that each label stays matched to its value.
    SettingsListItem(
        title = stringResource(R.string.prefClientField),
        options = stringArrayResource(R.array.ClientScreenField).toList(),
        values = stringArrayResource(R.array.ClientScreenValues).toList(),
        selected = viewModel.getString("prefClientField"),
        onSelect = { viewModel.setString("prefClientField", it) }
    )

    SettingsSwitchItem(
        title = stringResource(R.string.pref_ClientTime),
        description = stringResource(R.string.pref_ClientTimeSummary),
        checked = viewModel.getBool("prefClientTime"),
        onCheckedChange = { viewModel.setBool("prefClientTime", it) }
    )

    // Clock size is stored as one of the ClockSizeValues strings and chosen by its ClockSize
    // label, the same way as the field list above.
    SettingsListItem(
        title = stringResource(R.string.pref_ClientClockSize),
        options = stringArrayResource(R.array.ClockSize).toList(),
        values = stringArrayResource(R.array.ClockSizeValues).toList(),
        selected = viewModel.getString("prefClientClockSize"),
        onSelect = { viewModel.setString("prefClientClockSize", it) }
    )

    // The order number size uses the same label and value pairing, with its own pair of resource
    // arrays.
    SettingsListItem(
        title = stringResource(R.string.pref_ClientOrderNumberSize),
        options = stringArrayResource(R.array.OrderNumberSize).toList(),
        values = stringArrayResource(R.array.OrderNumberSizeValues).toList(),
        selected = viewModel.getString("prefClientOrderNumberSize"),
        onSelect = { viewModel.setString("prefClientOrderNumberSize", it) }
    )

    SettingsSwitchItem(
        title = stringResource(R.string.pref_ClientNumberFrame),
        description = stringResource(R.string.pref_ClientNumberFrameSummary),
        checked = viewModel.getBool("prefClientNumberFrame"),
        onCheckedChange = { viewModel.setBool("prefClientNumberFrame", it) }
    )

    // Free text for the in-progress heading. Description is null, so the row has only a title, and
    // each value change is written through setString.
    SettingsTextItem(
        title = stringResource(R.string.pref_ClientInProgressTitle),
        description = null,
        value = viewModel.getString("prefClientInProgressTitle"),
        onValueChange = { viewModel.setString("prefClientInProgressTitle", it) }
    )

    SettingsTextItem(
        title = stringResource(R.string.pref_ClientReadyTitle),
        description = null,
        value = viewModel.getString("prefClientReadyTitle"),
        onValueChange = { viewModel.setString("prefClientReadyTitle", it) }
    )

    // stringResource can only run in composable scope, not inside the click lambdas. So the reset
    // label is read once here and shared by all ten color rows below.
    val defaultLabel = stringResource(R.string.prefClientColorDefault)

    // Each color row shows the stored int from getInt but writes no color itself. Picking hands
    // this key to requestColorPicker, and reset hands it to resetColor.
    SettingsColorItem(
        title = stringResource(R.string.prefClientInProgressOrderColor),
        colorValue = viewModel.getInt("prefClientInProgressTextColor"),
        onPick = { viewModel.requestColorPicker("prefClientInProgressTextColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientInProgressTextColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefClientReadyOrderColor),
        colorValue = viewModel.getInt("prefClientReadyTextColor"),
        onPick = { viewModel.requestColorPicker("prefClientReadyTextColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientReadyTextColor") }
    )
    // The background colors for the in-progress and ready areas follow the same key pattern, with
    // Background in place of Text in the key name.
    SettingsColorItem(
        title = stringResource(R.string.background_colog_in_progress),
        colorValue = viewModel.getInt("prefClientInProgressBackgroundColor"),
        onPick = { viewModel.requestColorPicker("prefClientInProgressBackgroundColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientInProgressBackgroundColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.bg_color_ready),
        colorValue = viewModel.getInt("prefClientReadyBackgroundColor"),
        onPick = { viewModel.requestColorPicker("prefClientReadyBackgroundColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientReadyBackgroundColor") }
    )
    // The header rows cover the background and text colors of the in-progress and ready headings,
    // one key for each combination.
    SettingsColorItem(
        title = stringResource(R.string.bg_color_header_in_progress),
        colorValue = viewModel.getInt("prefClientInProgressHeaderBackgroundColor"),
        onPick = { viewModel.requestColorPicker("prefClientInProgressHeaderBackgroundColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientInProgressHeaderBackgroundColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.bg_color_header_ready),
        colorValue = viewModel.getInt("prefClientReadyHeaderBackgroundColor"),
        onPick = { viewModel.requestColorPicker("prefClientReadyHeaderBackgroundColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientReadyHeaderBackgroundColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.in_progress_title_text_color),
        colorValue = viewModel.getInt("prefClientInProgressHeaderTextColor"),
        onPick = { viewModel.requestColorPicker("prefClientInProgressHeaderTextColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientInProgressHeaderTextColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.ready_title_text_color),
        colorValue = viewModel.getInt("prefClientReadyHeaderTextColor"),
        onPick = { viewModel.requestColorPicker("prefClientReadyHeaderTextColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientReadyHeaderTextColor") }
    )
    // The footer background and text colors close the color group, again using the shared default
    // label.
    SettingsColorItem(
        title = stringResource(R.string.footer_background_color),
        colorValue = viewModel.getInt("prefClientFooterBackgroundColor"),
        onPick = { viewModel.requestColorPicker("prefClientFooterBackgroundColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientFooterBackgroundColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefClientFooterTextColor),
        colorValue = viewModel.getInt("prefClientFooterTextColor"),
        onPick = { viewModel.requestColorPicker("prefClientFooterTextColor") },
        defaultLabel = defaultLabel,
        onReset = { viewModel.resetColor("prefClientFooterTextColor") }
    )

    // The footer label and message are free text with no summary line. Their keys lack the pref
    // prefix used elsewhere, so search for footerLabel and footerMessage when tracing them.
    SettingsTextItem(
        title = stringResource(R.string.footer_label),
        value = viewModel.getString("footerLabel"),
        onValueChange = { viewModel.setString("footerLabel", it) }
    )
    SettingsTextItem(
        title = stringResource(R.string.footer_message),
        value = viewModel.getString("footerMessage"),
        onValueChange = { viewModel.setString("footerMessage", it) }
    )

    // The delivery timer is kept as a string from a single-line field. Nothing here checks that it
    // is a number, so whatever text is typed, empty included, is passed to setString.
    SettingsTextItem(
        title = stringResource(R.string.prefDeliverTime),
        description = stringResource(R.string.prefDeliverTimeSummary),
        value = viewModel.getString("prefDeliverTimer"),
        onValueChange = { viewModel.setString("prefDeliverTimer", it) },
        singleLine = true
    )

    // This switch and the delivery timer switch below use separate keys. Nothing in this section
    // links them, so either can be on while the other is off.
    SettingsSwitchItem(
        title = stringResource(R.string.prefHideDeliverExpired),
        description = stringResource(R.string.prefHideDeliverExpiredSummary),
        checked = viewModel.getBool("prefHideDeliverExpired"),
        onCheckedChange = { viewModel.setBool("prefHideDeliverExpired", it) }
    )

    SettingsSwitchItem(
        title = stringResource(R.string.pref_ClientShowDeliveryTimer),
        checked = viewModel.getBool("prefClientShowDeliveryTimer"),
        onCheckedChange = { viewModel.setBool("prefClientShowDeliveryTimer", it) }
    )

    // Stored as a plain boolean under prefClientReadyAllLines. The summary string carries the
    // explanation shown to the user.
    SettingsSwitchItem(
        title = stringResource(R.string.pref_ClientReadyAllLines),
        description = stringResource(R.string.pref_ClientReadyAllLinesSummary),
        checked = viewModel.getBool("prefClientReadyAllLines"),
        onCheckedChange = { viewModel.setBool("prefClientReadyAllLines", it) }
    )

    // The beep switch follows the same pattern, writing the new checked value straight to
    // prefClientBeep.
    SettingsSwitchItem(
        title = stringResource(R.string.pref_ClientBeep),
        description = stringResource(R.string.pref_ClientBeepSummary),
        checked = viewModel.getBool("prefClientBeep"),
        onCheckedChange = { viewModel.setBool("prefClientBeep", it) }
    )

    // Kiosk mode is stored as a boolean like the other switches, and this row only records the
    // choice.
    SettingsSwitchItem(
        title = stringResource(R.string.kiosk_mode_title),
        description = stringResource(R.string.kiosk_mode_summary),
        checked = viewModel.getBool("prefKioskMode"),
        onCheckedChange = { viewModel.setBool("prefKioskMode", it) }
    )
}
