package com.dorririx.zmonitor2.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed action, keypad and highlight colors that do not depend on theme mode. Each disabled
 * variant keeps its base RGB with a lower alpha: 0x99 is about 60% opacity, and 0x33 is 20%.
 */
object ZsColors {
    val actionGreen = Color(0xFF53933F)
    val ActionGreenDisabled = Color(0x9953933F)
    val actionRed = Color(0xFF992F2F)
    val ActionRedDisabled = Color(0x99992F2F)
    val ActionBlue = Color(0xFF2F6699)
    val ActionBlueDisabled = Color(0x332F6699)
    val keypad = Color(0xFF505050)
    /**
     * Alpha 0x80 makes this about 50% transparent, so the content beneath shows through.
     */
    val CommentYellow = Color(0x80FFFF00)
    val ObservationsYellow = Color(0xFFFFE81C)
    val InfoOlive = Color(0xFF556B2F)
    val titleYellow = Color(0xFFF2EE02)
}
