package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Full margin/border/padding rounded frame drawn around a client number.
 *
 * All measures scale together with the number size, so the whole frame stays
 * proportional. The clamps only matter for small sizes, where they keep the
 * border and margin visible.
 */
data class ClientNumberFrame(
    val margin: Dp,
    val border: Dp,
    val cornerRadius: Dp,
    val paddingHorizontal: Dp,
    val paddingVertical: Dp,
) {
    /** Total horizontal space the frame adds around the text. */
    val horizontalInset: Dp get() = margin + border + paddingHorizontal

    /** Total vertical space the frame adds around the text. */
    val verticalInset: Dp get() = margin + border + paddingVertical

    /**
     * Minimums apply only to margin and border; corner radius and paddings shrink freely toward
     * zero.
     */
    companion object {
        // Minimum visible thicknesses, so the frame never degenerates at small sizes.
        private val MIN_MARGIN = 3.dp
        private val MIN_BORDER = 2.dp

        /**
         * Size-proportional geometry: margin is 1/12, border 1/24, corner radius 1/4,
         * horizontal padding 1/6 and vertical padding 1/20 of [orderNumberSize],
         * with margin and border clamped to their minimums.
         *
         * When [enabled] is false this returns [NONE] (no frame).
         */
        fun of(orderNumberSize: Int, enabled: Boolean = true): ClientNumberFrame {
            // A disabled frame still has 8dp horizontal padding, so each side's horizontalInset is
            // 8dp, not zero.
            if (!enabled) return NONE
            val s = orderNumberSize
            // Example at size 60: margin 5, border 2.5, corner 15, paddings 10 and 3, giving
            // horizontalInset 17.5. At size 24 the margin and border clamp to 3 and 2.
            return ClientNumberFrame(
                margin = maxOf(MIN_MARGIN, (s / 12f).dp),
                border = maxOf(MIN_BORDER, (s / 24f).dp),
                cornerRadius = (s / 4f).dp,
                paddingHorizontal = (s / 6f).dp,
                paddingVertical = (s / 20f).dp,
            )
        }

        /**
         * No frame: no margin, no border, no corner radius — just the number
         * with a small padding around it.
         */
        val NONE = ClientNumberFrame(0.dp, 0.dp, 0.dp, 8.dp, 4.dp)
    }
}
