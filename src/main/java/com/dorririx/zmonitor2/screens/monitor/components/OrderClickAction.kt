/*
 * Binds one order to the order click callback, and calling it passes that order through.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import com.dorririx.zmonitor2.model.Pedido

internal class OrderClickAction(
    private val onOrderClick:(Pedido) -> Unit,
    private val pedido: Pedido
) : () -> Unit {

    override fun invoke() = onOrderClick(pedido)
}
