/*
 * Binds one order to the transfer callback, and calling it passes that order through.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import com.dorririx.zmonitor2.model.Pedido

internal class TransferClickAction(
    private val onTransferClick: (Pedido) -> Unit,
    private val pedido: Pedido
) : () -> Unit {

    override fun invoke() = onTransferClick(pedido)
}
