/*
 * Implements a Compose disposable-effect result whose disposal stops the view model's polling.
 */
package com.dorririx.zmonitor2.screens.monitor

import androidx.compose.runtime.DisposableEffectResult

class StopPollingOnDispose(

    private val viewModel: MonitorViewModel

) : DisposableEffectResult {

    override fun dispose() {
        viewModel.stopPolling()
    }
}
