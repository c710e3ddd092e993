/*
 * Lists the four modes the order detail screen can run in.
 */
package com.dorririx.zmonitor2.screens.orderDetail

enum class OrderDetailMode {
    STANDARD,
    TAKE_AWAY,
    READ_ONLY,
    WAITING_FOR_FINALIZATION
}
