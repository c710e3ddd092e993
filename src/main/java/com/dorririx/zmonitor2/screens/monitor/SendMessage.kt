/*
 * Sends text to the chosen centros, tagged with the model's message origin and this terminal's id,
 * then reports the outcome.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.util.TerminalId

/**
 * Envia uma mensagem aos centros escolhidos e emite o toast de resultado.
 */
internal suspend fun sendMessage(repository: IRepository, centros: List<Int>, text: String, model: MonitorViewModel): Boolean {
    val okSemObjeto = repository.sendMessage(
        centros, text, model.messageOrigin(), TerminalId.get(model.preferences))
    // The toast is emitted on both success and failure, and the same flag is returned to the
    // caller.
    model._events.tryEmit(MonitorEvent.ShowToast(model.applicationContext.getString(
        if (okSemObjeto) R.string.messageSent else R.string.messageSendFailed)))
    return okSemObjeto
}
