/*
 * Renders the order line at index, adding an order-number header only when grouping is on and the
 * line opens its order, then hands OrderLineRow a remembered toggle action and a keyboard focus
 * state read from the shared UI state.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.monitor.KeyboardFocusState

// One entry of the order detail list: an order line, headed by its order number when actions are grouped.
@Composable
internal fun LazyItemScope.OrderLineItemContent(
	items: List<OrderLineUiModel>,
	viewModel: OrderDetailViewModel,
	state: State<OrderDetailUiState>,
	index: Int,
) {
	val item = items[index]
	val groupStart = if (state.value.groupActions && item.isFirstOfOrder) {
		stringResource(R.string.detailOrderSection, item.orderNumber.toString())
	} else {
		null
	}
	// Keyed on view model and index, so the row keeps the same callback object across
	// recompositions until either changes.
	val onAction: () -> Unit = remember(viewModel, index) {
		ToggleLineAction(viewModel, index)
	}
	var focusState = KeyboardFocusState.NONE
	if (state.value.keyboardNavigation) {
		focusState = when {
			// Armed delete is checked before focus, so a line that is both shows DELETE_ARMED;
			// without keyboard navigation every line stays NONE.
			state.value.deleteArmedLine == index -> KeyboardFocusState.DELETE_ARMED
			state.value.focusedLine == index -> KeyboardFocusState.FOCUSED
			else -> KeyboardFocusState.NONE
		}
	}

	OrderLineRow(
		item,
		groupStart,
		onAction,
		focusState,
	)
}
