package com.dorririx.zmonitor2.util

/** Window after the first delete-icon press during which a second press on the SAME row confirms. */
const val DELETE_CONFIRM_WINDOW_MS = 3_000L

/**
 * Pure: derive the intent for a delete-icon press.
 * Confirm only when the press is within the window AND targets the row
 * that was armed; every other case (no prior press, different row,
 * window elapsed) re-arms for [targetKey] and leaves the row untouched.
 *
 * @param nowMs caller-supplied monotonic now
 * @param armedKey row the first press armed, or null
 * @param armedAtMs when the first press happened (ignored when [armedKey] is null)
 * @param targetKey row the current press targets
 */
fun deleteIntent(nowMs: Long, armedKey: Int?, armedAtMs: Long, targetKey: Int): DeleteIntent =
    if (armedKey == targetKey && nowMs - armedAtMs in 0..DELETE_CONFIRM_WINDOW_MS) {
        // Both ends are inclusive: armed at 0, a press at 3000 confirms and one at 3001 re-arms. A
        // null armedKey never equals an Int, so armedAtMs is then ignored.
        DeleteIntent.Confirm(targetKey)
    } else {
        DeleteIntent.Arm(targetKey)
    }
