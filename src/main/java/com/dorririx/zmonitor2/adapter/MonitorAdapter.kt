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

    companion object {
        /** The orders of table [mesa], seat [lugar] among [pedidos]; a mesa of zero or below never matches any order. */
        @JvmStatic
        fun pedidosMesa(pedidos: List<Pedido>?, mesa: Int, lugar: Int): List<Pedido> =
            if (mesa <= 0) emptyList() else pedidos.orEmpty().filter { it.mesa == mesa && it.lugar == lugar }
    }
}
