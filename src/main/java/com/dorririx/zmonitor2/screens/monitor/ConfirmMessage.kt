/*
 * Asks the repository to mark one message as read for this terminal, and only logs a warning when
 * that fails.
 */
package com.dorririx.zmonitor2.screens.monitor

import android.util.Log

import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.util.TerminalId

/**
 * Confirma (marca como lida) uma mensagem.
 */
internal suspend fun confirmMessage(repository: IRepository, messageId: String, model: MonitorViewModel) {
    val okSemObjeto = repository.markMessageRead(messageId, TerminalId.get(model.preferences))
    // A failure is neither retried nor shown in the UI.
    if (!okSemObjeto) Log.w("MonitorViewModel", "Falha ao marcar a mensagem $messageId como lida")
}
