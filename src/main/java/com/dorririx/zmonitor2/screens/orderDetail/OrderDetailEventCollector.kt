/*
 * Turns each OrderDetailEvent from a flow into a side effect on the order-detail screen. It can
 * close the screen, show a toast, open a dialog by writing to Compose state that is shared with
 * the caller, or pass a service or line request unchanged to one of the callbacks given at
 * construction. No event is buffered or queued here.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * One-shot event collector for the order-detail screen. Navigation / toast / service-call /
 * dialog events fire here.
 */
internal class OrderDetailEventCollector(
    private val onFinish: () -> Unit,
    private val context: Context,
    private val onServiceReady: (OrderDetailEvent.RequestServiceReady) -> Unit,
    private val onServiceReadyGroup: (OrderDetailEvent.RequestServiceReadyGroup) -> Unit,
    private val onLinesReadyGroup: (OrderDetailEvent.RequestLinesReadyGroup) -> Unit,
    private val onServiceDeleteGroup: (OrderDetailEvent.RequestServiceDeleteGroup) -> Unit,
    private val onLinesReady: (OrderDetailEvent.RequestLinesReady) -> Unit,
    private val onServiceDelete: (OrderDetailEvent.RequestServiceDelete) -> Unit,
    private val onServiceFinish: (OrderDetailEvent.RequestServiceFinish) -> Unit,
    private val onServiceTransfer: (OrderDetailEvent.RequestServiceTransfer) -> Unit,
    private val onServicePrint: (OrderDetailEvent.RequestServicePrint) -> Unit,
    private val noItemsMessage: MutableState<String>,
    private val showNoItemsDialog: MutableState<Boolean>,
    private val transferCenters: MutableState<List<Pair<Int, String>>>,
    private val showTransferDialog: MutableState<Boolean>,
) : FlowCollector<OrderDetailEvent> {

    /**
     * Each emitted event is matched by its type and handled by exactly one branch.
     */
    override suspend fun emit(value: OrderDetailEvent) {
            when (val event = value) {
                is OrderDetailEvent.NavigateBack -> onFinish()
                is OrderDetailEvent.ShowError -> {
                    // An error uses the long toast duration, because the screen closes right after
                    // it is shown.
                    Toast.makeText(context, event.message, Toast.LENGTH_LONG).show()
                    // The screen is closed only after the toast is queued; the system keeps
                    // showing the toast after the screen is gone.
                    onFinish()
                }
                is OrderDetailEvent.ShowToast -> {
                    // A plain toast uses the short duration and leaves the screen open.
                    Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                }
                is OrderDetailEvent.ShowNoItemsSelected -> {
                    // The message is written before the visibility flag, so the dialog already has
                    // its text when it first appears.
                    noItemsMessage.value = event.message
                    showNoItemsDialog.value = true
                }
                is OrderDetailEvent.ShowTransferDialog -> {
                    // The centers list is set before the flag for the same reason, so the transfer
                    // dialog never opens with stale choices.
                    transferCenters.value = event.centers
                    showTransferDialog.value = true
                }
                is OrderDetailEvent.RequestServiceReady -> onServiceReady(event)
                is OrderDetailEvent.RequestServiceReadyGroup -> onServiceReadyGroup(event)
                is OrderDetailEvent.RequestLinesReadyGroup -> onLinesReadyGroup(event)
                is OrderDetailEvent.RequestServiceDeleteGroup -> onServiceDeleteGroup(event)
                is OrderDetailEvent.RequestLinesReady -> onLinesReady(event)
                is OrderDetailEvent.RequestServiceDelete -> onServiceDelete(event)
                is OrderDetailEvent.RequestServiceFinish -> onServiceFinish(event)
                is OrderDetailEvent.RequestServiceTransfer -> onServiceTransfer(event)
                is OrderDetailEvent.RequestServicePrint -> onServicePrint(event)
            }
    }
}
