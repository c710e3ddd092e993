package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.ui.graphics.Color

/**
 * Default colors of the client screen.
 */
object ClientScreenDefaults {
    /**
     * Colors are ARGB, and the leading FF makes each fully opaque.
     */
    val surface = Color(0xFFFFF8F6)
    val ink = Color(0xFF424342)
    val ready = Color(0xFFC55000)
}
