package com.dorririx.zmonitor2.screens.customerOrder

import android.media.Ringtone
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops the notification [Ringtone] when the enclosing `DisposableEffect` is disposed (e.g. when
 * the customer-orders screen leaves composition).
 */
internal class RingtoneStopper(
    private val ringtone: Ringtone?,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Only a ringtone that is playing gets stopped; a null ringtone does nothing.
            if (ringtone?.isPlaying == true) {
                ringtone.stop()
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed so disposal never throws out of the effect.
            Log.d("CustomerOrdersViewModel", "stopRingtone: ${e.stackTraceToString()}")
        }
    }
}
