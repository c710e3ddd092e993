/*
 * Builds the card-appearance part of the settings screen as a run of Compose controls: a
 * collapsible font-size submenu, dropdowns, on/off switches, color pickers and a new-order
 * animation delay list. Each control reads its current value from SettingsViewModel by a string
 * preference key and writes changes back through the matching setter (getString/setString,
 * getBool/setBool, getInt with requestColorPicker/resetColor). Only the submenu's open state comes
 * from the passed UiState, through expandedSections. The order of calls here is the order the
 * controls appear on screen.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.settings.SettingsColorItem
import com.dorririx.zmonitor2.screens.settings.SettingsListItem
import com.dorririx.zmonitor2.screens.settings.SettingsSubSection
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

/**
 * Emits its controls one after another with no layout wrapper of its own, so the caller decides
 * how they are arranged. The order-digits dropdown uses the NumberOrderDigits array as both labels
 * and values, so the text shown is the same string that gets stored.
 */
@Composable
fun CardsSection(
    viewModel: SettingsViewModel,
    state: SettingsViewModel.UiState
) {
    // Font Sizes submenu
    val fontSizesExpanded = state.expandedSections.contains("fontSizes")
    // The same "fontSizes" literal is checked in expandedSections and passed to toggleSection. If
    // one of them changed, tapping the header would no longer open or close this submenu.
    SettingsSubSection(
        title = stringResource(R.string.pref_fontsize),
        expanded = fontSizesExpanded,
        onToggle = { viewModel.toggleSection("fontSizes") }
    ) {
        // Both arrays are resolved once in the submenu body and shared by all fifteen rows.
        // SettingsListItem gets them as parallel lists, so an entry in FontSize must sit at the
        // same index as its stored value in FontSizeValues, and the two arrays need the same
        // length.
        val fontSizeOptions = stringArrayResource(R.array.FontSize).toList()
        val fontSizeValues = stringArrayResource(R.array.FontSizeValues).toList()

        // Font size preferences
        FontSizeItem(stringResource(R.string.pref_font_pednum), "prefSizePedNum", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_timer), "prefSizeTimer", viewModel, fontSizeOptions, fontSizeValues)
        // Keys are passed unchanged to getString and setString. Editing a key string changes which
        // stored value that row reads and writes, even though its label stays the same.
        FontSizeItem(stringResource(R.string.pref_font_operatorname), "prefSizeEmpregado", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_tablenum), "prefSizeTableNum", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_zona), "prefSizePedZona", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_pessoasmesa), "prefSizePedPessoasMesa", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_deliver), "prefSizeDeliver", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_client_name), "prefSizeClientName", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_client_contact), "prefSizeClientContact", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_client_address), "prefSizeDeliveryAddress", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_client_city), "prefSizeDeliveryCity", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_order_reference), "prefSizeOrderNumber", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_lines), "prefSizePedLine", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_parentname), "prefSizePedParent", viewModel, fontSizeOptions, fontSizeValues)
        FontSizeItem(stringResource(R.string.pref_font_obs), "prefSizePedObs", viewModel, fontSizeOptions, fontSizeValues)
    }

    // Order digits dropdown
    SettingsListItem(
        title = stringResource(R.string.pref_numDigitsOrder),
        labels = stringArrayResource(R.array.NumberOrderDigits).toList(),
        values = stringArrayResource(R.array.NumberOrderDigits).toList(),
        selectedValue = viewModel.getString("prefNumDigitsOrder"),
        onValueSelected = { viewModel.setString("prefNumDigitsOrder", it) }
    )

    // Switch items
    SettingsSwitchItem(
        title = stringResource(R.string.pref_groupQty),
        summary = stringResource(R.string.pref_groupQtdSummary),
        checked = viewModel.getBool("prefGroupQty"),
        onCheckedChange = {
            viewModel.setBool("prefGroupQty", it)
            // Show performance warning when enabling group quantity
            if (it) {
                // setBool runs before the warning, so the new value is already written when the
                // warning is requested. Turning the switch off writes false and requests nothing
                // else.
                viewModel.showPerformanceWarning()
            }
        }
    )
    // enabled is read from prefGroupQty during composition. When grouping is off, this switch
    // still shows its stored value, and nothing here clears that value.
    SettingsSwitchItem(
        title = stringResource(R.string.pref_groupQtyExceptWeighed),
        summary = stringResource(R.string.pref_groupQtyExceptWeighedSummary),
        checked = viewModel.getBool("prefGroupQtyExceptWeighed"),
        onCheckedChange = { viewModel.setBool("prefGroupQtyExceptWeighed", it) },
        enabled = viewModel.getBool("prefGroupQty")
    )
    // This switch and the ones below it are plain two-way bindings. The Boolean from
    // onCheckedChange is written straight to its key, with no side effects and no dependency on
    // other switches.
    SettingsSwitchItem(
        title = stringResource(R.string.pref_prefHideQtyIfOnlyOne),
        summary = stringResource(R.string.pref_prefHideQtyIfOnlyOneSummary),
        checked = viewModel.getBool("prefHideQtyIfOnlyOne"),
        onCheckedChange = { viewModel.setBool("prefHideQtyIfOnlyOne", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_LineTimer),
        summary = stringResource(R.string.pref_LineTimer_summary),
        checked = viewModel.getBool("prefLineTimer"),
        onCheckedChange = { viewModel.setBool("prefLineTimer", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_prepSheet),
        summary = stringResource(R.string.pref_prepSheet_summary),
        checked = viewModel.getBool("prefShowPrepSheet"),
        onCheckedChange = { viewModel.setBool("prefShowPrepSheet", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_InitOption),
        summary = stringResource(R.string.pref_InitOption_summary),
        checked = viewModel.getBool("prefInitLine"),
        onCheckedChange = { viewModel.setBool("prefInitLine", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_ShowPedOptions),
        summary = stringResource(R.string.pref_ShowPedOptions_summary),
        checked = viewModel.getBool("prefShowPedidoOptions"),
        onCheckedChange = { viewModel.setBool("prefShowPedidoOptions", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_UseSubcontas),
        summary = stringResource(R.string.pref_UseSubcontasSummary),
        checked = viewModel.getBool("prefUseSubcontas"),
        onCheckedChange = { viewModel.setBool("prefUseSubcontas", it) }
    )
    SettingsSwitchItem(
        title = stringResource(R.string.pref_ShowTableName),
        summary = stringResource(R.string.pref_ShowTableName_summary),
        checked = viewModel.getBool("prefShowTableName"),
        onCheckedChange = { viewModel.setBool("prefShowTableName", it) }
    )

    // Color settings
    val colorTheme = stringResource(R.string.prefCardTextColorTheme)

    // colorTheme is resolved once and shared by the three text-color items. Only these three get a
    // theme title and an onResetColor callback, which calls resetColor with their own key. The key
    // passed to requestColorPicker tells the view model which preference the picker is for.
    SettingsColorItem(
        title = stringResource(R.string.prefCardTextColor),
        colorValue = viewModel.getInt("prefCardTextColor"),
        onClick = { viewModel.requestColorPicker("prefCardTextColor") },
        colorThemeTitle = colorTheme,
        onResetColor = { viewModel.resetColor("prefCardTextColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefCardTextSecondaryColor),
        colorValue = viewModel.getInt("prefCardTextSecondaryColor"),
        onClick = { viewModel.requestColorPicker("prefCardTextSecondaryColor") },
        colorThemeTitle = colorTheme,
        onResetColor = { viewModel.resetColor("prefCardTextSecondaryColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefCardTextCommentColor),
        colorValue = viewModel.getInt("prefCardTextCommentColor"),
        onClick = { viewModel.requestColorPicker("prefCardTextCommentColor") },
        colorThemeTitle = colorTheme,
        onResetColor = { viewModel.resetColor("prefCardTextCommentColor") }
    )
    // This order-type color and the five after it pass only title, value and picker callback. They
    // rely on whatever defaults SettingsColorItem declares for colorThemeTitle and onResetColor.
    SettingsColorItem(
        title = stringResource(R.string.prefOrderZSROIColor),
        colorValue = viewModel.getInt("prefOrderZSROIColor"),
        onClick = { viewModel.requestColorPicker("prefOrderZSROIColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefOrderZSROIDineInColor),
        colorValue = viewModel.getInt("prefOrderZSROIDineInColor"),
        onClick = { viewModel.requestColorPicker("prefOrderZSROIDineInColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefOrderZSROITakeOutColor),
        colorValue = viewModel.getInt("prefOrderZSROITakeOutColor"),
        onClick = { viewModel.requestColorPicker("prefOrderZSROITakeOutColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefOrderTakeawayColor),
        colorValue = viewModel.getInt("prefOrderTakeawayColor"),
        onClick = { viewModel.requestColorPicker("prefOrderTakeawayColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefOrderDeliveryColor),
        colorValue = viewModel.getInt("prefOrderDeliveryColor"),
        onClick = { viewModel.requestColorPicker("prefOrderDeliveryColor") }
    )
    SettingsColorItem(
        title = stringResource(R.string.prefOrderDineInColor),
        colorValue = viewModel.getInt("prefOrderDineInColor"),
        onClick = { viewModel.requestColorPicker("prefOrderDineInColor") }
    )

    // Animation delay
    SettingsListItem(
        title = stringResource(R.string.pref_AnimateNewOrders),
        labels = stringArrayResource(R.array.AnimationDelay).toList(),
        values = stringArrayResource(R.array.AnimationDelayValues).toList(),
        selectedValue = viewModel.getString("prefAnimateNewOrdersDelay"),
        onValueSelected = { viewModel.setString("prefAnimateNewOrdersDelay", it) }
    )
}

/**
 * Wraps SettingsListItem so that each font-size row needs only its label and key. The shared
 * option and value lists are passed in, not read again for each row.
 */
@Composable
private fun FontSizeItem(
    label: String,
    prefKey: String,
    viewModel: SettingsViewModel,
    options: List<String>,
    values: List<String>
) {
    // selectedValue is the raw stored string for prefKey. A choice sends the picked entry from
    // values back to setString under the same key, so the row keeps no state of its own. The
    // animation-delay list in CardsSection follows the same pattern with separate label and value
    // arrays.
    SettingsListItem(
        title = label,
        labels = options,
        values = values,
        selectedValue = viewModel.getString(prefKey),
        onValueSelected = { viewModel.setString(prefKey, it) }
    )
}
