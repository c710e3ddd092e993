package com.dorririx.zmonitor2.screens.orderDetail

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * If a line is currently delete-armed, wait the re-confirm window and then expire the arm.
 */
internal suspend fun expireDeleteArmAfterDelay(
    viewModel: OrderDetailViewModel,
    state: State<OrderDetailUiState>,
) {
    // With no armed line this returns at once. State is not re-read after the delay.
    if (state.value.deleteArmedLine != null) {
        delay(3050)
        viewModel.expireDeleteArm()
    }
}
