/*
 * Holds two fixed sets of twelve card colors and picks one by theme mode: LIGHT gets the light
 * set, while DARK and HIGH_CONTRAST share the dark set. The composable accessor reads the current
 * mode from ZsThemeController and routes it through the plain function, which can also be called
 * outside composition.
 */
@file:JvmName("ZsColorsKt")

package com.dorririx.zmonitor2.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so their order decides which role each color fills. Several entries
 * use alpha below FF (0x99, 0xEE) and so are translucent.
 */
private val cardFixedColorsDark = CardFixedColors(
    Color(0xFF00FF00),
    Color(0xFFFF0000),
    Color(0xFFFFFF00),
    Color(0xFF67C23A),
    Color(0xFFFFC107),
    Color(0xFFFF5252),
    Color(0xFF9E9E9E),
    Color(0x9976FB06),
    Color(0xEEE8EA34),
    Color(0x99FF0000),
    ZsColors.ObservationsYellow,
    Color(0xFFDEB887)
)

/**
 * Every entry here is opaque, and some colors repeat, e.g. 0xFF8A6A00 fills four positions.
 */
private val cardFixedColorsLight = CardFixedColors(
    Color(0xFF1E7A46),
    Color(0xFFC62828),
    Color(0xFF8A6A00),
    Color(0xFF2E7D32),
    Color(0xFF8A6A00),
    Color(0xFFC62828),
    Color(0xFF5F5F5F),
    Color(0xFF2E7D32),
    Color(0xFF8A6A00),
    Color(0xFFC62828),
    Color(0xFF8A6A00),
    Color(0xFF8A5A2B)
)
/**
 * The when is exhaustive with no else branch, so adding a ThemeMode entry will not compile until
 * it is mapped here.
 */
fun cardFixedColorsFor(mode: ThemeMode): CardFixedColors =
    when (mode) {
        ThemeMode.LIGHT -> cardFixedColorsLight
        ThemeMode.DARK,
        ThemeMode.HIGH_CONTRAST -> cardFixedColorsDark
    }

/**
 * Marked ReadOnlyComposable because it only reads the current mode and returns a prebuilt set,
 * without emitting UI.
 */
@Composable
@ReadOnlyComposable
fun cardFixedColors(): CardFixedColors = cardFixedColorsFor(ZsThemeController.mode)
