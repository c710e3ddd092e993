package com.dorririx.zmonitor2.screens.monitor

/**
 * Referência ao relógio de parede (`System.currentTimeMillis()`).
 */
private object MonitorViewModelCurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so values can jump if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
