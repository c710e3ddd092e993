/*
 * Handles one-off screen events from a flow: back navigation calls the supplied callback, and a
 * ready alert replays the shared ringtone.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import android.media.Ringtone
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the one-off [CustomerOrdersViewModel.CustomerOrdersEvents] stream.
 *
 * Navigates back on [CustomerOrdersViewModel.CustomerOrdersEvents.NavigateBack] and restarts the
 * ready alert [ringtone] on [CustomerOrdersViewModel.CustomerOrdersEvents.PlayReadyAlert].
 */
internal class CustomerOrdersEventCollector(
    private val navigateBack: () -> Unit,
    private val ringtone: Ringtone?,
) : FlowCollector<CustomerOrdersViewModel.CustomerOrdersEvents> {
    override suspend fun emit(value: CustomerOrdersViewModel.CustomerOrdersEvents) {
        when (value) {
            is CustomerOrdersViewModel.CustomerOrdersEvents.NavigateBack -> navigateBack()
            is CustomerOrdersViewModel.CustomerOrdersEvents.PlayReadyAlert -> {
                try {
                    // Sound still playing from an earlier alert is stopped first, so each alert
                    // starts playback afresh.
                    if (ringtone?.isPlaying == true) {
                        ringtone.stop()
                    }
                    // When the ringtone is null, both steps are skipped.
                    ringtone?.play()
                } catch (e: Exception) {
                    // Failures are only logged, so one failed alert does not end collection.
                    Log.d("CustomerOrdersViewModel", "playRingtone: ${e.stackTraceToString()}")
                }
            }
        }
    }
}
