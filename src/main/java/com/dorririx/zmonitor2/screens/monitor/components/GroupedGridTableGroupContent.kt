/*
 * Draws one staggered grid cell for a table group. The item at the given index is cast to a table
 * group and shown as a card built from the settings held here. The card is marked selected when
 * any order in the group has the key the keyboard currently holds as focused. Click and action
 * callbacks are handed to the card unchanged.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.screens.monitor.DisplayPreferences
import com.dorririx.zmonitor2.screens.monitor.GridKeyboard
import com.dorririx.zmonitor2.screens.monitor.MonitorAction
import com.dorririx.zmonitor2.screens.monitor.TableGroup

import java.util.Date

/**
 * Holds what each card needs; readOnly disables the card, and tableGroupActions decides whether
 * its table header is shown.
 */
class GroupedGridTableGroupContent(
    private val items: List<Any?>,
    private val serverDate: State<Date>,
    private val isTakeAway: Boolean,
    private val displayPrefs: DisplayPreferences,
    private val readOnly: Boolean,
    private val tableGroupActions: Boolean,
    private val onOrderClick: (Pedido) -> Unit,
    private val onReadyClick: (Pedido) -> Unit,
    private val onCancelClick: (Pedido) -> Unit,
    private val onTransferClick: (Pedido) -> Unit,
    private val onAction: (MonitorAction) -> Unit,
    private val keyboard: GridKeyboard
) : @Composable (LazyStaggeredGridItemScope, Int) -> Unit {

    /**
     * Any item that is not a table group makes the cast throw, so only table group items may sit
     * at indices drawn here.
     */
    @Composable
    override fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        (items[index] as TableGroup).let { group ->
            TableGroupCard(
                group               = group,
                serverDate          = serverDate,
                selected            = group.orders.any { pedidoKey(it, isTakeAway) == keyboard.focusedKey },
                prefs               = displayPrefs,
                enabled             = !readOnly,
                showTableHeader     = tableGroupActions,
                onOrderClick        = onOrderClick,
                onReadyClick        = onReadyClick,
                onCancelClick       = onCancelClick,
                onTransferClick     = onTransferClick,
                onAction            = onAction,
                keyboard            = keyboard
            )
        }
    }
}
