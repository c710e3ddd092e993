/*
 * Four plain direction constants with no data or behaviour of their own.
 */
package com.dorririx.zmonitor2.screens.monitor

enum class NavDirection { UP, DOWN, LEFT, RIGHT }
