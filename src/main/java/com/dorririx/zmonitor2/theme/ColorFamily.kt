package com.dorririx.zmonitor2.theme

import androidx.compose.ui.graphics.Color

/**
 * Группа связанных цветов.
 * onColor — цвет контента поверх color; colorContainer и onColorContainer — для мягких заливок.
 */
data class ColorFamily(
    val color: Color,
    val onColor: Color,
    val colorContainer: Color,
    val onColorContainer: Color
)
