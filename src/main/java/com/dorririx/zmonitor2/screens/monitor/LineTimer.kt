/*
 * Pairs a timer's display text with its TimerState as one value.
 */
package com.dorririx.zmonitor2.screens.monitor

data class LineTimer(
    val text: String,
    val state: TimerState,
)
