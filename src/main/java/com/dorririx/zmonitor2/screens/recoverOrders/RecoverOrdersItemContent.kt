/*
 * Adds the recover-orders rows to a lazy list, with every card sharing the screen's take-away flag
 * and reporting clicks for its own order.
 */
package com.dorririx.zmonitor2.screens.recoverOrders

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/** One [RecoverOrderCard] per order, keyed by [key]. */
internal fun LazyListScope.recoverOrderItems(
    orders: List<RecoverOrdersViewModel.OrderItem>,
    key: (RecoverOrdersViewModel.OrderItem) -> Any,
    state: RecoverOrdersViewModel.UiState,
    onItemClick: (RecoverOrdersViewModel.OrderItem) -> Unit,
    onInfoClick: (RecoverOrdersViewModel.OrderItem) -> Unit,
) {
    // Keys must be unique in the list, since duplicates make the lazy list throw; they keep each
    // card's state with its order across updates.
    items(orders, key = key) { order ->
        RecoverOrderCard(
            item = order,
            isTakeAway = state.isTakeAway,
            onClick = { onItemClick(order) },
            onInfoClick = { onInfoClick(order) },
        )
    }
}
