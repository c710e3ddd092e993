/*
 * Captures the monitor's display and sort options in one immutable value, so sorting code reads a
 * single consistent set of flags instead of shared global state. The two numeric sort fields are
 * mode codes that the sorting functions switch on.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.util.Global

data class MonitorSettings(
    val showOnlyToday: Boolean,
    val isTakeAway: Boolean,
    val printersInTakeAway: Boolean,
    val showUntilSetAllReady: Boolean,
    val showCancelledUntilDismissed: Boolean,
    val showInfoOnBottom: Boolean,
    val showDeliveryOnTop: Boolean,
    val sortOrder: Int,
    val sortOrderLines: Int,
    val selectedZonas: Set<Int>,
) {
    // An empty selection means every zona is shown
    fun isZonaSelected(zona: Int): Boolean {
        return selectedZonas.isEmpty() || selectedZonas.contains(zona)
    }

    companion object {
        /**
         * The argument defaults to the Global object itself. Each field is copied once, and zonas
         * are reduced to their codigo values in a set, so duplicate codes collapse into one entry.
         */
        fun fromGlobal(global: Global = Global): MonitorSettings {
            return MonitorSettings(
                showOnlyToday = global.ShowOnlyToday,
                isTakeAway = global.isTakeAway,
                printersInTakeAway = global.printersInTakeAway,
                showUntilSetAllReady = global.ShowUntilSetAllReady,
                showCancelledUntilDismissed = global.ShowCancelledUntilDismissed,
                showInfoOnBottom = global.ShowInfoOnBottom,
                showDeliveryOnTop = global.ShowDeliveryOnTop,
                sortOrder = global.SortOrder,
                sortOrderLines = global.SortOrderLines,
                selectedZonas = global.SelectedZonas.map { it.codigo }.toSet(),
            )
        }
    }
}
