package com.dorririx.zmonitor2.model

/**
 * Cancelled states are not concluded; READY already counts as concluded.
 */
fun OrderStatus.isConcluded(): Boolean =
    this == OrderStatus.READY ||
        this == OrderStatus.DELIVERED ||
        this == OrderStatus.FINISHED

fun OrderStatus.isCancelled(): Boolean =
    this == OrderStatus.CANCELLED_POS ||
        this == OrderStatus.CANCELLED_MON
