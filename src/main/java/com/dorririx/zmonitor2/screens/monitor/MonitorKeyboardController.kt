package com.dorririx.zmonitor2.screens.monitor

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.dorririx.zmonitor2.util.DeleteIntent
import com.dorririx.zmonitor2.util.KeyPress
import com.dorririx.zmonitor2.util.KeyboardCommand
import com.dorririx.zmonitor2.util.deleteIntent

/**
 * Reconciles the monitor's selection with the physical keyboard.
 *
 * Owns the focus, the two-step delete arm and the arrow-key cursor - state that
 * outlives recompositions. Decides the *outcome* of a key press (a [KeyOutcome])
 * and honours the [KeyboardGates].
 *
 * Focus is tracked by key: the focused item survives any re-sort/removal because
 * its key is found again. The logical [lastIndex] is only the fallback restore
 * position.
 */
class MonitorKeyboardController(
    private val clock: () -> Long = { System.currentTimeMillis() },
) : GridKeyboard {

    // Compose state, so reading focusedKey in composition recomposes when focus moves; null means
    // nothing is focused.
    private val focusedKeyState = mutableStateOf<Int?>(null)
    override val focusedKey: Int? get() = focusedKeyState.value
    private fun setFocusedKey(key: Int?) { focusedKeyState.value = key }

    private val deleteArmedKeyState = mutableStateOf<Int?>(null)
    override val deleteArmedKey: Int? get() = deleteArmedKeyState.value
    private fun setDeleteArmedKey(key: Int?) { deleteArmedKeyState.value = key }

    /** Time, from [clock], at which the delete was armed. */
    private val deleteArmedAtState = mutableLongStateOf(0L)
    var deleteArmedAt: Long
        get() = deleteArmedAtState.longValue
        private set(value) { deleteArmedAtState.longValue = value }

    // Plain field, not state: it is only the fallback position used when the focused key
    // disappears, and changing it never needs a recomposition.
    private var lastIndex = 0

    override var geometry: GridGeometry = GridGeometry.RowMajor(0, 1)

    /** Authoritative focus as a position in [keys] (recomputed from the key). */
    fun focusedIndex(keys: List<Int>): Int? {
        val id = focusedKey ?: return null
        if (keys.isEmpty()) return null
        // Not a pure lookup: it refreshes lastIndex and may move focus and disarm delete, so call
        // it once per key press.
        val found = keys.indexOf(id)
        return if (found >= 0) {
            lastIndex = found
            found
        } else {
            // Focused key left the list: restore at the last position, clamped.
            val restored = lastIndex.coerceIn(0, keys.size - 1)
            setFocusedKey(keys[restored])
            // The armed delete belonged to the vanished item, so it must not carry over to the
            // newly focused one.
            disarmDelete()
            restored
        }
    }

    /** Moves the keyboard focus to [key]. */
    fun focusOn(key: Int, keys: List<Int>) {
        setFocusedKey(key)
        // A key absent from keys still takes focus, but lastIndex keeps its previous value.
        keys.indexOf(key).let { if (it >= 0) lastIndex = it }
        disarmDelete()
    }

    fun disarmDelete() {
        setDeleteArmedKey(null)
    }

    /** Auto-disarm the second DEL after the 3 second grace window. */
    fun expireDelete() {
        // Strictly greater than: armed at 10000, the arm still holds at 13000 and is cleared from
        // 13001.
        if (deleteArmedKey != null && clock() - deleteArmedAt > 3000L) disarmDelete()
    }

    /**
     * Maps a registered key to an outcome; keys that are not handled here
     * yield [KeyOutcome.Ignored].
     */
    fun onKey(press: KeyPress, keys: List<Int>, gates: KeyboardGates): KeyOutcome {
        val direction = press.command.toDirection()
        // Arrows are checked before the repeat filter, so holding an arrow keeps moving the focus.
        if (direction != null) return move(direction, keys)

        // Auto-repeats of action keys are swallowed, so holding DEL cannot arm and then confirm in
        // one press.
        if (press.repeat) return KeyOutcome.Consumed

        val pos = focusedIndex(keys)
        return when (press.command) {
            KeyboardCommand.DETAIL ->
                if (pos == null) KeyOutcome.Consumed else KeyOutcome.OpenDetail(pos)
            KeyboardCommand.CONFIRM ->
                if (pos == null || gates.readOnly) KeyOutcome.Consumed else KeyOutcome.Ready(pos)
            KeyboardCommand.TRANSFER ->
                if (pos == null || gates.readOnly || gates.isTakeAway || !gates.allowTransfer)
                    KeyOutcome.Consumed else KeyOutcome.Transfer(pos)
            KeyboardCommand.DELETE ->
                if (pos == null || gates.readOnly || gates.isTakeAway || !gates.allowCancel)
                    // pos comes from focusedIndex on this same list, so keys[pos] is in range.
                    KeyOutcome.Consumed else delete(pos, keys[pos])
            KeyboardCommand.SOLD_OUT, KeyboardCommand.TOGGLE -> KeyOutcome.Ignored
            else -> KeyOutcome.Ignored
        }
    }

    private fun move(direction: NavDirection, keys: List<Int>): KeyOutcome {
        if (keys.isEmpty()) return KeyOutcome.Consumed
        val from = focusedIndex(keys)
        // A null target, such as moving past an edge, still consumes the key and leaves focus
        // unchanged.
        val to = geometry.nextIndex(from, direction) ?: return KeyOutcome.Consumed
        setFocusedKey(keys[to])
        lastIndex = to
        disarmDelete()
        return KeyOutcome.FocusMoved(to)
    }

    private fun delete(pos: Int, id: Int): KeyOutcome {
        val now = clock()
        return when (deleteIntent(now, deleteArmedKey, deleteArmedAt, id)) {
            is DeleteIntent.Arm -> {
                setDeleteArmedKey(id)
                // Only written when arming and never reset; it is meaningful only while
                // deleteArmedKey is non-null.
                deleteArmedAt = now
                KeyOutcome.DeleteArmed(pos)
            }
            is DeleteIntent.Confirm -> {
                disarmDelete()
                KeyOutcome.Cancel(pos)
            }
        }
    }

    private fun KeyboardCommand.toDirection(): NavDirection? = when (this) {
        KeyboardCommand.UP -> NavDirection.UP
        KeyboardCommand.DOWN -> NavDirection.DOWN
        KeyboardCommand.LEFT -> NavDirection.LEFT
        KeyboardCommand.RIGHT -> NavDirection.RIGHT
        else -> null
    }
}
