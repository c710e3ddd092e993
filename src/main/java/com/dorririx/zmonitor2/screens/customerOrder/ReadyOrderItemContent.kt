/*
 * Renders one ready-order cell by looking up the order at the grid index and passing it to
 * OrderItem. Unlike the in-progress cell, it uses its own number size, bold weight and the
 * delivery-timer settings.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Content for each order cell in the ready-for-pickup grid.
 *
 * Counterpart of [OrderItemContent], showing the order number in bold at [readySize].
 */
internal class ReadyOrderItemContent(
    private val items: List<Order>,
    private val textColor: Color,
    private val uiState: CustomerOrdersUiState,
    private val readySize: Int,
    private val readyReservesLabel: Boolean,
    private val readyReservesTimer: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so the grid must be built from this same list.
        OrderItem(
            order = items[index],
            color = textColor,
            groupByType = uiState.groupByType,
            orderNumberSize = readySize,
            weight = FontWeight.Bold,
            showDeliveryTimer = uiState.showDeliveryTimer,
            numberFrame = uiState.numberFrame,
            reserveIntegratorLine = readyReservesLabel,
            reserveTimerLine = readyReservesTimer,
        )
    }
}
