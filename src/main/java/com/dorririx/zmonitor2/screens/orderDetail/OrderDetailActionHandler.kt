package com.dorririx.zmonitor2.screens.orderDetail

/**
 * Named `onAction` handler that forwards each action to [OrderDetailViewModel.onAction].
 */
internal class OrderDetailActionHandler(
    private val viewModel: OrderDetailViewModel,
) : (OrderDetailAction) -> Unit {
    /**
     * This holds only the view model, so one instance serves every action.
     */
    override fun invoke(action: OrderDetailAction) = viewModel.onAction(action)
}
