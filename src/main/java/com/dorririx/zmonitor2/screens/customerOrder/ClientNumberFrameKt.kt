@file:JvmName("ClientNumberFrameKt")

package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val CELL_SLACK = 16.dp
private val MIN_CELL_WIDTH = 80.dp
/**
 * Rough glyph-width estimate relative to font size, used only before real text is measured.
 */
private const val CHAR_WIDTH_RATIO = 0.55f
private const val ESTIMATED_CHARS = 5
private val TEXT_FIT_SLACK = 4.dp

/** Minimum cell width that fits a centered client number at [orderNumberSize]. */
fun minCellWidth(orderNumberSize: Int, frameEnabled: Boolean = true): Dp {
    // Insets are doubled for both sides. Example at size 60: 165 + 16 + 35 = 216dp. At size 10 the
    // sum is about 57dp, so the 80dp floor applies.
    val needed = estimatedNumberWidth(orderNumberSize) + CELL_SLACK +
            ClientNumberFrame.of(orderNumberSize, frameEnabled).horizontalInset * 2f
    return maxOf(needed, MIN_CELL_WIDTH)
}

/**
 * How many columns can be used in READY so the widest number STILL FITS its cell
 * while the READY number keeps its full size. Returns the largest column count
 * (≤ [maxColumns], at least 2) whose cell is wide enough; 1 if none of them fits.
 */
fun readyColumns(
    widestText: Dp,
    frame: ClientNumberFrame,
    panelWidth: Dp,
    maxColumns: Int,
): Int {
    // A single column is never tested. Any maxColumns below 2 skips the loop and returns 1.
    for (cols in maxColumns downTo 2) {
        val cellWidth = panelWidth / cols.toFloat()
        if (widestText + TEXT_FIT_SLACK + frame.horizontalInset * 2f <= cellWidth) return cols
    }
    return 1
}

/**
 * Cell width that holds the preparation/ready list: never narrower than
 * [minCellWidth], and wide enough for the widest rendered number plus the
 * frame insets.
 */
fun preparationCellWidth(
    orderNumberSize: Int,
    widestText: Dp,
    frameEnabled: Boolean = true,
): Dp {
    val frame = ClientNumberFrame.of(orderNumberSize, frameEnabled)
    val needed = widestText + TEXT_FIT_SLACK + frame.horizontalInset * 2f
    return maxOf(minCellWidth(orderNumberSize, frameEnabled), needed)
}

/**
 * Shrinks [preferredSize] so the widest number still fits [availableWidth].
 * The text width is scaled linearly from [widestTextAtPreferred]; a size fits when
 * `text + slack + 2 × frame.horizontalInset <= availableWidth`.
 *
 * Returns the largest size that fits, 1 if none does, and [preferredSize]
 * unchanged when it is <= 1 or the measured width is not positive.
 */
fun fitNumberSize(
    preferredSize: Int,
    widestTextAtPreferred: Dp,
    availableWidth: Dp,
    frameEnabled: Boolean = true,
): Int {
    // A zero or negative measured width cannot scale, so the size stays as given, even 0 or below.
    if (preferredSize <= 1 || widestTextAtPreferred <= 0.dp) return preferredSize

    for (s in preferredSize downTo 1) {

        // Text width scales linearly with size, e.g. 120dp at size 60 becomes 60dp at size 30.
        val t = widestTextAtPreferred * (s.toFloat() / preferredSize)

        // The frame is rebuilt for each size because its insets scale too, and the clamps stop
        // scaling at small sizes.
        val need = t + TEXT_FIT_SLACK +
                ClientNumberFrame.of(s, frameEnabled).horizontalInset * 2f

        if (need <= availableWidth) return s
    }
    // Reached only when even size 1 overflows, so the result is never below 1.
    return 1
}

/**
 * Estimated width of a client number at [orderNumberSize]: [ESTIMATED_CHARS]
 * characters of about [CHAR_WIDTH_RATIO] × size each.
 */
fun estimatedNumberWidth(orderNumberSize: Int): Dp =
    (orderNumberSize * CHAR_WIDTH_RATIO * ESTIMATED_CHARS).dp
