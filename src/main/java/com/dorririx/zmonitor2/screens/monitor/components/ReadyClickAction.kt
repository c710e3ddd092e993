/*
 * Binds one order to the ready callback, and calling it passes that order through.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import com.dorririx.zmonitor2.model.Pedido

internal class ReadyClickAction(
    private val onReadyClick: (Pedido) -> Unit,
    private val pedido: Pedido
) : () -> Unit {

    override fun invoke() = onReadyClick(pedido)
}
