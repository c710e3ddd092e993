/*
 * Renders the monitor's order cards in one of three layouts, optionally grouped into per-table
 * cards, and keeps the keyboard controller informed of the layout's shape. Every branch writes a
 * GridGeometry into the shared GridKeyboard so key presses can move across the cards as they are
 * laid out. The focused order's key is turned back into a list index, and a LaunchedEffect scrolls
 * the active lazy container to it. Cards are keyed with pedidoKey so they keep their identity
 * while the order list changes. The click callbacks are wrapped per order with remember, keyed on
 * the callback and the order.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.screens.monitor.DisplayPreferences
import com.dorririx.zmonitor2.screens.monitor.GridGeometry
import com.dorririx.zmonitor2.screens.monitor.GridKeyboard
import com.dorririx.zmonitor2.screens.monitor.GridLayoutMode
import com.dorririx.zmonitor2.screens.monitor.MonitorAction
import com.dorririx.zmonitor2.screens.monitor.MonitorKeyboardController
import com.dorririx.zmonitor2.screens.monitor.TableGroup
import com.dorririx.zmonitor2.screens.monitor.VerticalFlowMeasurePolicy
import com.dorririx.zmonitor2.screens.monitor.groupOrdersByTable
import java.util.Date

/**
 * Used as the outer padding, the spacing between cards and rows, and the gap subtracted in the
 * card-width formula, so all three stay consistent.
 */
private val GAP = 6.dp

/** Stable key of an order card: take-away merges the centres of an order, the kitchen keeps one card per centre. */
fun pedidoKey(pedido: Pedido, isTakeAway: Boolean): Int =
    if (isTakeAway) pedido.numero else pedido.numero * 1000 + pedido.impressora

/** The monitor's order cards in the chosen layout, grouped by table when [groupByOrder] is 1. */
@Composable
fun OrderGrid(
    orders: List<Pedido>,
    numColumns: Int,
    serverDate: State<Date>,
    isTakeAway: Boolean,
    readOnly: Boolean,
    layoutMode: GridLayoutMode,
    groupByOrder: Int,
    tableGroupActions: Boolean,
    displayPrefs: DisplayPreferences,
    onOrderClick: (Pedido) -> Unit,
    onReadyClick: (Pedido) -> Unit,
    onCancelClick: (Pedido) -> Unit,
    onTransferClick: (Pedido) -> Unit,
    onAction: (MonitorAction) -> Unit,
    keyboardController: MonitorKeyboardController?,
    modifier: Modifier = Modifier,
) {
    // Without keyboard navigation a controller that never gets focus keeps the cards plain.
    val keyboard: GridKeyboard = keyboardController ?: remember { MonitorKeyboardController() }
    // -1 is "Automático": four columns, the monitor's default.
    val cols = if (numColumns == -1) 4 else numColumns.coerceAtLeast(1)
    // Maps the focused card key back to its index in orders. The result is -1 when nothing is
    // focused or the focused order is no longer in the list; every scroll effect below ignores -1.
    val focused = keyboard.focusedKey?.let { key -> orders.indexOfFirst { pedidoKey(it, isTakeAway) == key } } ?: -1

    // maxWidth inside this box is the width left after the GAP padding, and the card width is
    // computed from it.
    BoxWithConstraints(modifier.fillMaxSize().padding(GAP)) {
        // Splits the width left after cols - 1 gaps evenly: 1000dp wide with 4 columns gives (1000
        // - 18) / 4 = 245.5dp per card.
        val cardWidth = (maxWidth - GAP * (cols - 1)) / cols
        // The grouped path returns early, so the layoutMode switch below only handles ungrouped
        // orders.
        if (groupByOrder == 1) {
            // Grouping is redone only when orders changes, not on every recomposition of this box.
            val groups = remember(orders) { groupOrdersByTable(orders) }
            // The group sizes let the keyboard geometry step through the orders inside each group
            // card.
            val groupSizes = groups.map { it.orders.size }
            if (layoutMode == GridLayoutMode.VERTICAL_FLOW) {
                // The geometry is set from the callback, which receives the cards per column the
                // measure policy actually produced, so it matches what is on screen.
                VerticalFlowCards(groups.size, cardWidth, { keyboard.geometry = GridGeometry.GroupedColumns(groupSizes, it) }) { i ->
                    val group = groups[i]
                    // A group card counts as focused when any of its orders carries the focused
                    // key.
                    TableGroupCard(
                        group, serverDate, group.orders.any { pedidoKey(it, isTakeAway) == keyboard.focusedKey },
                        displayPrefs, !readOnly, tableGroupActions,
                        onOrderClick, onReadyClick, onCancelClick, onTransferClick, onAction,
                        Modifier.width(cardWidth), keyboard,
                    )
                }
            } else {
                // Runs after each successful composition, so the keyboard always sees the current
                // group sizes and column count.
                SideEffect { keyboard.geometry = GridGeometry.Grouped(groupSizes, cols) }
                val state = rememberLazyStaggeredGridState()
                // Remembered on the grid state so the same scroll helper is used for as long as
                // the grid state lives.
                val scrollTo = remember(state) { GroupedGridScrollToItem(state) }
                val content = GroupedGridTableGroupContent(
                    groups, serverDate, isTakeAway, displayPrefs, readOnly, tableGroupActions,
                    onOrderClick, onReadyClick, onCancelClick, onTransferClick, onAction, keyboard,
                )
                // Restarts only when the focused index changes. It scrolls to the group holding
                // that order rather than to the order's own index, because the grid has one item
                // per group.
                LaunchedEffect(focused) {
                    if (focused >= 0) scrollTo(groupIndexOf(groups, orders[focused]))
                }
                // Uses a fixed count of cols lanes, so card height can vary without leaving gaps
                // in a lane.
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(cols),
                    state = state,
                    verticalItemSpacing = GAP,
                    horizontalArrangement = Arrangement.spacedBy(GAP),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Each group is keyed by its first order's pedidoKey, and every group takes a
                    // single lane.
                    items(
                        count = groups.size,
                        key = GroupedGridItemKey({ pedidoKey((it as TableGroup).orders.first(), isTakeAway) }, groups),
                        contentType = GroupedGridItemNoKey(groups),
                        span = GroupedGridItemSpan({ StaggeredGridItemSpan.SingleLane }, groups),
                    ) { index -> content(this, index) }
                }
            }
            // Ends the box content here so the ungrouped layouts are not also drawn.
            return@BoxWithConstraints
        }

        // Ungrouped orders: one card per order, placed according to layoutMode.
        when (layoutMode) {
            // Cards fill columns top to bottom, so the keyboard gets a column-major geometry built
            // from the measured column sizes.
            GridLayoutMode.VERTICAL_FLOW ->
                VerticalFlowCards(orders.size, cardWidth, { keyboard.geometry = GridGeometry.ColumnMajor(it) }) { i ->
                    val pedido = orders[i]
                    // Each action object is remembered per callback and order, so an unchanged
                    // card receives the same objects across recompositions.
                    OrderCard(
                        pedido, serverDate, isTakeAway, displayPrefs, readOnly,
                        remember(onOrderClick, pedido) { OrderClickAction(onOrderClick, pedido) },
                        remember(onReadyClick, pedido) { ReadyClickAction(onReadyClick, pedido) },
                        remember(onCancelClick, pedido) { CancelClickAction(onCancelClick, pedido) },
                        remember(onTransferClick, pedido) { TransferClickAction(onTransferClick, pedido) },
                        onAction, Modifier.width(cardWidth), keyboard,
                    )
                }

            // Items are placed row by row across cols lanes, which is what RowMajor tells the
            // keyboard.
            GridLayoutMode.STAGGERED_GRID -> {
                SideEffect { keyboard.geometry = GridGeometry.RowMajor(orders.size, cols) }
                val state = rememberLazyStaggeredGridState()
                val scrollTo = remember(state) { StaggeredGridScrollToItem(state) }
                val content = OrderCardItemContent(
                    orders, serverDate, isTakeAway, displayPrefs, readOnly,
                    onOrderClick, onReadyClick, onCancelClick, onTransferClick, onAction, cardWidth.value, keyboard,
                )
                // Here grid items match orders one to one, so the focused index is scrolled to
                // directly.
                LaunchedEffect(focused) { if (focused >= 0) scrollTo(focused) }
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(cols),
                    state = state,
                    verticalItemSpacing = GAP,
                    horizontalArrangement = Arrangement.spacedBy(GAP),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Items are keyed by pedidoKey, so a card keeps its state when orders before
                    // it are added or removed.
                    items(
                        count = orders.size,
                        key = StaggeredGridItemKey({ pedidoKey(it as Pedido, isTakeAway) }, orders),
                        contentType = StaggeredGridItemNoKey(orders),
                        span = StaggeredGridItemSpan({ StaggeredGridItemSpan.SingleLane }, orders),
                    ) { index -> content(this, index) }
                }
            }

            // Equal rows of cols cards; the lazy column scrolls rows, not single cards.
            GridLayoutMode.FIXED_GRID -> {
                SideEffect { keyboard.geometry = GridGeometry.RowMajor(orders.size, cols) }
                // Example: 10 orders in 4 columns become rows of 4, 4 and 2.
                val rows = remember(orders, cols) { orders.chunked(cols) }
                val state = rememberLazyListState()
                val scrollTo = remember(state) { FixedGridScrollToItem(state) }
                // Converts the card index to its row: index 9 with 4 columns scrolls to row 2.
                LaunchedEffect(focused) { if (focused >= 0) scrollTo(focused / cols) }
                LazyColumn(
                    state = state,
                    verticalArrangement = Arrangement.spacedBy(GAP),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // A row is keyed by its first order, so the key changes when orders shift from
                    // one row into another.
                    items(rows.size, key = { pedidoKey(rows[it].first(), isTakeAway) }) { r ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GAP)) {
                            // Cards share the row width equally through weight.
                            rows[r].forEach { pedido ->
                                OrderCard(
                                    pedido, serverDate, isTakeAway, displayPrefs, readOnly,
                                    remember(onOrderClick, pedido) { OrderClickAction(onOrderClick, pedido) },
                                    remember(onReadyClick, pedido) { ReadyClickAction(onReadyClick, pedido) },
                                    remember(onCancelClick, pedido) { CancelClickAction(onCancelClick, pedido) },
                                    remember(onTransferClick, pedido) { TransferClickAction(onTransferClick, pedido) },
                                    onAction, Modifier.weight(1f), keyboard,
                                )
                            }
                            // Pads a short last row with weighted spacers so its cards keep the
                            // same width as full rows: 2 cards in 4 columns get 2 spacers.
                            repeat(cols - rows[r].size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

/** Cards in fixed-width columns filled top to bottom, scrolling sideways; [onColumns] gets the cards per column. */
@Composable
private fun VerticalFlowCards(count: Int, cardWidth: Dp, onColumns: (List<Int>) -> Unit, item: @Composable (Int) -> Unit) {
    // fillMaxHeight gives the measure policy the full height to fill each column, and
    // horizontalScroll lets the total width of the columns exceed the screen.
    Layout(
        content = { repeat(count) { item(it) } },
        modifier = Modifier.fillMaxHeight().horizontalScroll(rememberScrollState()),
        measurePolicy = VerticalFlowMeasurePolicy(cardWidth, GAP, onColumns),
    )
}

/**
 * Matches by identity, so the order must be the same instance held by a group. When no group holds
 * it, -1 is raised to 0 and the scroll goes to the first group.
 */
private fun groupIndexOf(groups: List<TableGroup>, pedido: Pedido): Int =
    groups.indexOfFirst { g -> g.orders.any { it === pedido } }.coerceAtLeast(0)
