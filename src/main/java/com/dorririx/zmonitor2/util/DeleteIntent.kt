package com.dorririx.zmonitor2.util

/** What a delete-icon press means. */
sealed interface DeleteIntent {
    /** First press, window elapsed, or different row: arm this row; nothing is removed. */
    data class Arm(val key: Int) : DeleteIntent

    /** Second press on the same armed row within the window: remove it. */
    data class Confirm(val key: Int) : DeleteIntent
}
