package com.dorririx.zmonitor2.screens.orderDetail

/** 0-arg callback that sends [OrderDetailAction.ToggleLine] for the line at [index]. */
internal class ToggleLineAction(
    private val viewModel: OrderDetailViewModel,
    private val index: Int,
) : () -> Unit {
    /**
     * The index is fixed at construction, so a moved line needs a new instance.
     */
    override fun invoke() = viewModel.onAction(OrderDetailAction.ToggleLine(index))
}
