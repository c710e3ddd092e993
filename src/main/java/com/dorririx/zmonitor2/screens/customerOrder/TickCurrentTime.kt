package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Updates [currentTime] with [getCurrentTime] once per second for as long as the calling
 * coroutine runs.
 */
internal suspend fun tickCurrentTime(currentTime: MutableState<String>) {
    while (true) {
        // The first update lands after one second; the loop ends only on cancellation.
        delay(1_000L)
        currentTime.value = getCurrentTime()
    }
}
