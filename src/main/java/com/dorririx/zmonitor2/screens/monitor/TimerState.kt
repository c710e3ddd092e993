/*
 * Three timer levels, declared in order GREEN, YELLOW, RED.
 */
package com.dorririx.zmonitor2.screens.monitor

enum class TimerState { GREEN, YELLOW, RED }
