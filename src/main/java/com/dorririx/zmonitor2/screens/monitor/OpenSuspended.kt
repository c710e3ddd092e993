package com.dorririx.zmonitor2.screens.monitor

import android.util.Log

import com.dorririx.zmonitor2.db.IRepository

import kotlinx.coroutines.flow.update

/**
 * Abre o painel de linhas suspensas: carrega os suspensos da mesa e parte-os em linhas.
 * Actualiza o painel apenas se ele continua aberto para a mesma mesa/lugar/centro
 * (o utilizador pode fechar entretanto).
 */
internal suspend fun openSuspended(repository: IRepository?, mesa: Int, lugar: Int, centro: Int, model: MonitorViewModel) {
    // A null repository or a failed load gives an empty spec, so loading still ends.
    val spec = try {
        repository?.getSuspensos(mesa, lugar, centro) ?: ""
    } catch (e: Exception) {
        Log.e("MonitorViewModel", "Error in getSuspensos($mesa, $lugar, $centro)", e)
        ""
    }
    val lines = suspendedLines(spec)
    model._uiState.update { s ->
        val cur = s.suspended ?: return@update s
        // A panel reopened for another mesa/lugar/centro is left for its own load to fill.
        if (cur.mesa != mesa || cur.lugar != lugar || cur.centro != centro) s
        else s.copy(suspended = cur.copy(loading = false, linhas = lines))
    }
}
