package com.dorririx.zmonitor2.screens.monitor

/**
 * Tipo de uma mudança detectada no monitor.
 */
enum class MonitorChangeKind {
    NEW,
    READY,
    DELIVERED,
    CANCELLED,
    /**
     * This covers detected changes that match none of the named kinds.
     */
    OTHER,
}
