package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.CentroMessage
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.util.KeyBindings
import java.util.Date

/**
 * Screen state whose defaults describe the moment before data arrives: status LOADING, no orders,
 * four columns. serverDate defaults to the device clock when each instance is built, so one made
 * without it shows local time. Recover and clear start allowed; changing centros and sending
 * messages start disallowed.
 */
data class MonitorUiState(
    val orders: List<Pedido> = emptyList(),
    val connectionStatus: ConnectionStatus = ConnectionStatus.LOADING,
    val serverDate: Date = Date(),
    val backgroundLogoPath: String? = null,
    val numColumns: Int = 4,
    val isTakeAway: Boolean = false,
    val readOnly: Boolean = false,
    val isDemoMode: Boolean = false,
    val selectedCentros: List<CentroProducao> = emptyList(),
    val allCentros: List<CentroProducao> = emptyList(),
    val selectedZonas: List<Zona> = emptyList(),
    val allZonas: List<Zona> = emptyList(),
    val showSummaryPanel: Boolean = false,
    val allowRecover: Boolean = true,
    val allowChangeCentros: Boolean = false,
    val allowClear: Boolean = true,
    val allowSendMessages: Boolean = false,
    val pendingMessage: CentroMessage? = null,
    // Null = nenhum.
    val prepSheet: PrepSheetPanel? = null,
    val suspended: SuspendedPanel? = null,
    val groupByOrder: Int = 0,
    val tableGroupActions: Boolean = false,
    val sortOrder: Int = 0,
    val layoutMode: GridLayoutMode = GridLayoutMode.FIXED_GRID,
    val displayPrefs: DisplayPreferences = DisplayPreferences(),
    val keyboardNavigation: Boolean = false,
    val keyBindings: KeyBindings = KeyBindings.DEFAULT,
)
