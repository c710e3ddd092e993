package com.dorririx.zmonitor2.util

import java.util.HashMap

/**
 * Decides whether a repeat of an action may execute. Returns true — executing the
 * action — the first time [key] passes within [windowMs] of its last acceptance,
 * and false for every repeat until the window has elapsed. This kills double-tap
 * double-execution of destructive/stateful handlers while still allowing a genuine
 * retry after the window.
 *
 * Pure and clock-injectable. [clock] is any monotonic millisecond timestamp.
 */
class ActionGate(
    private val clock: () -> Long,
    private val windowMs: Long = ACTION_REPEAT_WINDOW_MS
) {
    // Last-acceptance timestamp per key. Entries older than windowMs are evicted
    // on each acquire so the map stays bounded by the set of actions tapped
    // within the last window.
    private val accepted = HashMap<Any, Long>()

    fun tryAcquire(key: Any): Boolean {
        val now = clock()
        // Eviction runs first, so an entry exactly windowMs old or older no longer blocks. A
        // negative difference from a clock that went backwards is also evicted.
        accepted.entries.removeAll { !withinWindow(now = now, at = it.value) }
        // A repeat inside the window is rejected without refreshing its timestamp, so the window
        // runs from the first acceptance. Accepted at 0, taps at 500 and 999 fail, and a tap at
        // 1000 passes.
        if (accepted.containsKey(key)) return false
        accepted[key] = now
        return true
    }

    // A prior acceptance that is now at or beyond the window no longer blocks.
    private fun withinWindow(now: Long, at: Long): Boolean = now - at in 0 until windowMs
}
