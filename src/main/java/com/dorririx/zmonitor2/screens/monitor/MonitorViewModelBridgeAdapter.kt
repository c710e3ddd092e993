/*
 * Implements MonitorAdapter with no view behind it. Order lookups read the shared Global.pedidos
 * list, while setters, content generation, notifications and the click listener are ignored.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.adapter.MonitorAdapter
import com.dorririx.zmonitor2.adapter.OrderClickListener
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.util.Global

/**
 * Adaptador sem UI do MonitorAdapter. Delega a leitura de pedidos a Global.pedidos;
 * as restantes operações não fazem nada.
 */
class MonitorViewModelBridgeAdapter : MonitorAdapter {
    override fun setPedidos(pedidos: List<Pedido>, allFromSameCenter: Boolean) {}
    override fun generateContent(ped: Pedido) {}
    override fun notifyDataSetChanged() {}
    override fun notifyItemChanged(position: Int) {}
    /**
     * With impressora 0 only numero must match; otherwise both must match. For example, num 5 with
     * impressora 0 returns the first order numbered 5 on any printer. The result is null when
     * Global.pedidos is null or nothing matches.
     */
    override fun getPedido(num: Int, impressora: Int): Pedido? =
        Global.pedidos?.firstOrNull {
            if (impressora != 0) it.numero == num && it.impressora == impressora else it.numero == num
        }
    override fun getPedidosMesa(mesa: Int, lugar: Int): List<Pedido> = MonitorAdapter.pedidosMesa(Global.pedidos, mesa, lugar)
    override fun setClickListener(itemClickListener: OrderClickListener) {}
}
