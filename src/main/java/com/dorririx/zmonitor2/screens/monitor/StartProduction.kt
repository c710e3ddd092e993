/*
 * Marks one line as started and saves it through the database as a one-item list.
 */
package com.dorririx.zmonitor2.screens.monitor

import android.util.Log

import com.dorririx.zmonitor2.model.Pedidoext

/**
 * Marca uma linha como iniciada e persiste-a via `setLinhaIniciada`.
 */
internal suspend fun startProduction(line: Pedidoext, model: MonitorViewModel) {
    try {
        // The flag is set before saving, so it stays true if db is null or the write throws.
        line.checked = true
        val singleLine = arrayListOf(line)
        model.db?.setLinhaIniciada(singleLine)
    } catch (e: Exception) {
        Log.e("MonitorViewModel", "Error starting production for line", e)
    }
}
