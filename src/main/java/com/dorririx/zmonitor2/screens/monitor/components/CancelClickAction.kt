/*
 * Binds one order to the cancel callback, and calling it passes that order through.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import com.dorririx.zmonitor2.model.Pedido

internal class CancelClickAction(
    private val onCancelClick: (Pedido) -> Unit,
    private val pedido: Pedido
) : () -> Unit {

    override fun invoke() = onCancelClick(pedido)
}
