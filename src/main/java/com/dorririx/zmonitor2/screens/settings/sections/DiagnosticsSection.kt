package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.runtime.Composable
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

/** Test data for manual checks: inject or clear the mock orders. */
@Composable
fun DiagnosticsSection(viewModel: SettingsViewModel) {
    SettingsActionItem(title = "Injetar pedidos de teste", onClick = { viewModel.injectMockOrders() })
    SettingsActionItem(title = "Limpar dados de teste", onClick = { viewModel.clearMockOrders() })
}
