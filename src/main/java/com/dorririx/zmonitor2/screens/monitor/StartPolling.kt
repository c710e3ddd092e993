package com.dorririx.zmonitor2.screens.monitor

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Reinicia o polling: cancela o anterior, inicializa e entra no ciclo de polling.
 */
internal suspend fun startPolling(pollingJob: Job?, model: MonitorViewModel) {
    // Joining ensures the previous loop has stopped before initialize runs.
    pollingJob?.cancelAndJoin()
    model.initialize()
    model.pollLoop()
}
