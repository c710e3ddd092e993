/*
 * Bundles a line's order status, content hash and nullable identity; data-class equality compares
 * all three.
 */
package com.dorririx.zmonitor2.screens.monitor

import com.dorririx.zmonitor2.model.OrderStatus

data class LineState(
    val status: OrderStatus,
    val contentHash: Int,
    val identity: LineIdentity?,
)
