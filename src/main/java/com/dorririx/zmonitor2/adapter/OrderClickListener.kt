/*
 * Receives the events given to a MonitorAdapter through setClickListener: a tap on an order, taps
 * on an item's suspended, quantity, start-production or timer control, and raw touches.
 */
package com.dorririx.zmonitor2.adapter

import android.view.MotionEvent
import android.view.View
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext

interface OrderClickListener {
    fun onItemClick(view: View?, ped: Pedido)
    fun onSuspendedClick(view: View, p: Pedidoext)
    fun onQtdClick(view: View, p: Pedidoext)
    fun onItemStartProductionClick(view: View, p: Pedidoext, exts: ArrayList<Pedidoext>)
    fun onItemTimerClick(view: View, p: Pedidoext, exts: ArrayList<Pedidoext>)
    fun onTouch(v: View, event: MotionEvent): Boolean
}
