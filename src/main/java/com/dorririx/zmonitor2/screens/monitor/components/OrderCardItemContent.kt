package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.screens.monitor.DisplayPreferences
import com.dorririx.zmonitor2.screens.monitor.GridKeyboard
import com.dorririx.zmonitor2.screens.monitor.MonitorAction
import java.util.Date

/**
 * Render de un ítem de la grilla de pedidos. Construye los click-lambdas por-pedido
 * (recordados con `remember(onXClick, pedido)`) y dibuja la [OrderCard] con un
 * ancho máximo de [maxCardWidth].
 */
internal class OrderCardItemContent(
    private val items: List<Pedido>,
    private val serverDate: State<Date>,
    private val isTakeAway: Boolean,
    private val displayPrefs: DisplayPreferences,
    private val readOnly: Boolean,
    private val onOrderClick: (Pedido) -> Unit,
    private val onReadyClick: (Pedido) -> Unit,
    private val onCancelClick: (Pedido) -> Unit,
    private val onTransferClick: (Pedido) -> Unit,
    private val onAction: (MonitorAction) -> Unit,
    private val maxCardWidth: Float,
    private val keyboard: GridKeyboard
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val pedido = items[index]
        // Keying on both the callback and the pedido gives OrderCard the same lambda instance
        // across recompositions; a new callback or a different pedido at this index builds a fresh
        // one.
        val onOrder = remember(onOrderClick, pedido) { { onOrderClick(pedido) } }
        val onReady = remember(onReadyClick, pedido) { { onReadyClick(pedido) } }
        val onCancel = remember(onCancelClick, pedido) { { onCancelClick(pedido) } }
        val onTransfer = remember(onTransferClick, pedido) { { onTransferClick(pedido) } }
        // onAction is passed unwrapped because OrderCard builds the MonitorAction itself;
        // maxCardWidth is read as dp, so 320f caps the card at 320.dp.
        OrderCard(
            pedido = pedido,
            serverDate = serverDate,
            isTakeAway = isTakeAway,
            displayPrefs = displayPrefs,
            readOnly = readOnly,
            onOrderClick = onOrder,
            onReadyClick = onReady,
            onCancelClick = onCancel,
            onTransferClick = onTransfer,
            onAction = onAction,
            modifier = Modifier.widthIn(max = maxCardWidth.dp),
            keyboard = keyboard
        )
    }
}
