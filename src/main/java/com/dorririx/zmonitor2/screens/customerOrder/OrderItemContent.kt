/*
 * Renders one in-progress order cell by looking up the order at the grid index and passing it to
 * OrderItem with the text color and the UI-state settings.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Content for each order cell in the in-progress grid.
 */
internal class OrderItemContent(
    private val items: List<Order>,
    private val textColor: Color,
    private val uiState: CustomerOrdersUiState,
    private val preparationReservesLabel: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Weight, delivery timer and timer-line reservation are left to OrderItem's defaults,
        // unlike in the ready cell.
        OrderItem(
            order = items[index],
            color = textColor,
            groupByType = uiState.groupByType,
            orderNumberSize = uiState.orderNumberSize,
            numberFrame = uiState.numberFrame,
            reserveIntegratorLine = preparationReservesLabel,
        )
    }
}
