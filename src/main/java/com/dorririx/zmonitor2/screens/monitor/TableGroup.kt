/*
 * Bundles one table and seat's orders with whether they all share one center and its color.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.Pedido

data class TableGroup(
    val mesa: Int,
    val lugar: Int,
    val allFromSameCenter: Boolean,
    val groupCenterColor: String?,
    val orders: List<Pedido>,
)
