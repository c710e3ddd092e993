/*
 * Draws all of one table's orders inside a single rounded, bordered column so they read as one
 * unit, handing each order to OrderCardInGroup. The card works out per order whether the table
 * header and the center strip are shown, from showTableHeader, the order count and
 * group.allFromSameCenter. The per-order callbacks are wrapped so the caller receives the specific
 * Pedido, while onAction and keyboard pass through unchanged.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.screens.monitor.DisplayPreferences
import com.dorririx.zmonitor2.screens.monitor.GridKeyboard
import com.dorririx.zmonitor2.screens.monitor.MonitorAction
import com.dorririx.zmonitor2.screens.monitor.TableGroup
import java.util.Date

/**
 * Fixed grey for the 1dp group outline; it does not come from MaterialTheme, so it stays the same
 * across color schemes.
 */
private val GROUP_BORDER = Color(0xFF666666)

/**
 * Card de una mesa con sus pedidos. Usa un sutil rectángulo con borde para unir
 * varios pedidos de la misma mesa en un solo grupo visual.
 */
@Composable
fun TableGroupCard(
    group: TableGroup,
    serverDate: State<Date>,
    selected: Boolean,
    prefs: DisplayPreferences,
    enabled: Boolean,
    showTableHeader: Boolean,
    onOrderClick: (Pedido) -> Unit,
    onReadyClick: (Pedido) -> Unit,
    onCancelClick: (Pedido) -> Unit,
    onTransferClick: (Pedido) -> Unit,
    onAction: (MonitorAction) -> Unit,
    modifier: Modifier = Modifier,
    keyboard: GridKeyboard? = null,
) {
    // Rectángulo sutil que engloba el/los pedido(s): la mesa es una sola unidad, así que
    // aunque tenga varios pedidos va en UN mismo contenedor con un borde fino.
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.extraLarge)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .border(1.dp, GROUP_BORDER, MaterialTheme.shapes.extraLarge)
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // True only when a header is wanted and the table has two or more orders. For example,
        // with three orders and the header on, only index 0 shows the header. The center strip
        // then shows on every order if all share a center, and on none otherwise.
        val multiple = showTableHeader && group.orders.size > 1
        // Every order gets the same selected flag, so the whole table highlights together. The
        // index only marks the first order through isFirstOrderOfTable.
        group.orders.forEachIndexed { index, pedido ->
            OrderCardInGroup(
                pedido = pedido,
                serverDate = serverDate,
                selected = selected,
                preferences = prefs,
                enabled = enabled,
                isFirstOrderOfTable = index == 0,
                isMerged = group.allFromSameCenter,
                showTableHeader = !multiple || index == 0,
                showCenterStrip = !multiple || group.allFromSameCenter,
                onClick = { onOrderClick(pedido) },
                onReadyClick = { onReadyClick(pedido) },
                onCancelClick = { onCancelClick(pedido) },
                onTransferClick = { onTransferClick(pedido) },
                onAction = onAction,
                modifier = Modifier.fillMaxWidth(),
                keyboard = keyboard,
            )
        }
    }
}
