package com.dorririx.zmonitor2.adapter

import com.dorririx.zmonitor2.model.Pedido

interface MonitorAdapter {
    fun generateContent(ped: Pedido)
    /**
     * The result is nullable, so callers must handle a number and printer pair with no order.
     */
    fun getPedido(num: Int, impressora: Int): Pedido?
    fun getPedidosMesa(mesa: Int, lugar: Int): List<Pedido>
    fun setPedidos(pedidos: List<Pedido>, allFromSameCenter: Boolean)
    fun notifyDataSetChanged()
    fun notifyItemChanged(position: Int)
    fun setClickListener(itemClickListener: OrderClickListener)
}
