package com.dorririx.zmonitor2.model

/**
 * status is the code stored in pedidosext.status.
 */
enum class OrderStatus(val status: Int) {
    IN_PROGRESS(0),
    READY(1),
    CANCELLED_POS(2),
    CANCELLED_MON(5),
    DELIVERED(7),
    STARTED_TIMER(8),
    FINISHED(9);

    companion object {
        // Older name of FINISHED
        @JvmField
        val ALL_DELIVERED = FINISHED

        /**
         * Unknown codes fall back to IN_PROGRESS.
         */
        @JvmStatic
        fun getStatus(status: Int): OrderStatus = entries.firstOrNull { it.status == status } ?: IN_PROGRESS
    }
}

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
