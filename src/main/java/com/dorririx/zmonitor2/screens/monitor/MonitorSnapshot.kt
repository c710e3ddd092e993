/*
 * Bundles three read-only maps of LineState, keyed by Long, Int and LineIdentity.
 */
package com.dorririx.zmonitor2.screens.monitor

data class MonitorSnapshot(
    val orders: Map<Long, List<Int>>,
    val lines: Map<Int, LineState>,
    val identities: Map<LineIdentity, LineState>,
)
