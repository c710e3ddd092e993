package com.dorririx.zmonitor2.screens.orderDetail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

/**
 * Scrolls the order-detail lines list to the focused line when it is not among the
 * visible items.
 */
internal suspend fun scrollToFocusedLine(
    linesState: LazyListState,
    state: State<OrderDetailUiState>,
) {
    val focusedLine = state.value.focusedLine ?: return
    val visibleItems = linesState.layoutInfo.visibleItemsInfo
    // visibleItemsInfo also lists partly visible items, so a partly shown line does not trigger a
    // scroll.
    val isFullyVisible = visibleItems.any { it.index == focusedLine }
    if (!isFullyVisible) {
        linesState.animateScrollToItem(focusedLine)
    }
}
