/*
 * Renders the ZSROI settings block: a fixed disclaimer, two action lists and one switch, each
 * bound to a preference key through the view model's getString/setString or getBool/setBool. All
 * three editable controls take their enabled flag from a single availability check made through
 * Global with the current Android context.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.settings.SettingsListItem
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel
import com.dorririx.zmonitor2.util.Global

@Composable
fun ZsroiSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState) {
    val context = LocalContext.current
    // This is evaluated in the composable body without remember, so the check runs again on every
    // recomposition of this function.
    val isZsroiInvoiceStatusAvailable = Global.isZsroiInvoiceStatusAvailable(context)

    // The disclaimer is always rendered and is not disabled when the availability check returns
    // false.
    Text(
        text = stringResource(R.string.prefZSROIDisclaimer),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )

    // The kitchen and deliver lists pass the same ZSROIAction and ZSROIActionValues arrays, so
    // both offer identical choices and differ only in the preference key they store.
    SettingsListItem(
        title = stringResource(R.string.prefZSROIKitchen),
        entries = stringArrayResource(R.array.ZSROIAction).toList(),
        entryValues = stringArrayResource(R.array.ZSROIActionValues).toList(),
        selectedValue = viewModel.getString("prefZSROIKitchenAction"),
        onValueChange = { viewModel.setString("prefZSROIKitchenAction", it) },
        enabled = isZsroiInvoiceStatusAvailable
    )

    // The availability flag is passed as the fifth positional argument, which disables this switch
    // together with the two lists.
    SettingsSwitchItem(stringResource(R.string.prefZSROIKitchenFirstLine), stringResource(R.string.prefZSROIKitchenFirstLineSummary), viewModel.getBool("prefZSROIKitchenFirstLine"), {
        viewModel.setBool("prefZSROIKitchenFirstLine", it)
    }, isZsroiInvoiceStatusAvailable)

    // The deliver action is stored under its own key, so it is independent of the kitchen action
    // chosen above.
    SettingsListItem(
        title = stringResource(R.string.prefZSROIDeliver),
        entries = stringArrayResource(R.array.ZSROIAction).toList(),
        entryValues = stringArrayResource(R.array.ZSROIActionValues).toList(),
        selectedValue = viewModel.getString("prefZSROIDeliverAction"),
        onValueChange = { viewModel.setString("prefZSROIDeliverAction", it) },
        enabled = isZsroiInvoiceStatusAvailable
    )
}
