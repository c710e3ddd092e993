/*
 * Defines the app's theme colors as fixed, top-level Compose Color constants in three groups: a
 * light palette, a dark palette, and a gray family with light and dark variants. Every value is a
 * 32-bit ARGB literal whose alpha byte is FF, so every color is fully opaque. The JvmName
 * annotation names the generated Java class ColorKt, so Java callers see static getters such as
 * ColorKt.getPrimaryLight(). Without it, the class from this file name would default to ColorKtKt.
 */
@file:JvmName("ColorKt")

package com.dorririx.zmonitor2.theme

import androidx.compose.ui.graphics.Color

/**
 * Light palette, one constant per color role. Several roles share a value: onBackgroundLight and
 * onSurfaceLight are both 0xFF261913, and backgroundLight, surfaceLight and surfaceBrightLight are
 * all 0xFFFFF8F6. Changing one of these does not change the others.
 */
val primaryLight = Color(0xFF8A3500)
val onPrimaryLight = Color(0xFFFFFFFF)
val primaryContainerLight = Color(0xFFC55000)
val onPrimaryContainerLight = Color(0xFFFFFFFF)
val secondaryLight = Color(0xFF924B26)
val onSecondaryLight = Color(0xFFFFFFFF)
val secondaryContainerLight = Color(0xFFFFAE89)
val onSecondaryContainerLight = Color(0xFF5A2000)
val tertiaryLight = Color(0xFF695F00)
val onTertiaryLight = Color(0xFFFFFFFF)
val tertiaryContainerLight = Color(0xFFBCAD2B)
val onTertiaryContainerLight = Color(0xFF252100)
val errorLight = Color(0xFFBA1A1A)
val onErrorLight = Color(0xFFFFFFFF)
val errorContainerLight = Color(0xFFFFDAD6)
val onErrorContainerLight = Color(0xFF410002)
val backgroundLight = Color(0xFFFFF8F6)
val onBackgroundLight = Color(0xFF261913)
val surfaceLight = Color(0xFFFFF8F6)
val onSurfaceLight = Color(0xFF261913)
val surfaceVariantLight = Color(0xFFFEDBCD)
val onSurfaceVariantLight = Color(0xFF594137)
val outlineLight = Color(0xFF8D7165)
val outlineVariantLight = Color(0xFFE1BFB2)
val scrimLight = Color(0xFF000000)
val inverseSurfaceLight = Color(0xFF3C2D27)
val inverseOnSurfaceLight = Color(0xFFFFEDE6)
val inversePrimaryLight = Color(0xFFFFB694)
val surfaceDimLight = Color(0xFFEED5CB)
val surfaceBrightLight = Color(0xFFFFF8F6)
val surfaceContainerLowestLight = Color(0xFFFFFFFF)
val surfaceContainerLowLight = Color(0xFFFFF1EC)
val surfaceContainerLight = Color(0xFFFFEAE1)
val surfaceContainerHighLight = Color(0xFFFDE3D9)
val surfaceContainerHighestLight = Color(0xFFF7DDD3)

/**
 * Dark palette, mirroring the light names. Some values are shared across palettes: primaryDark
 * equals inversePrimaryLight (0xFFFFB694), and primaryContainer and tertiaryContainer are the same
 * in both. surfaceVariantDark and outlineVariantDark reuse onSurfaceVariantLight (0xFF594137).
 */
val primaryDark = Color(0xFFFFB694)
val onPrimaryDark = Color(0xFF571F00)
val primaryContainerDark = Color(0xFFC55000)
val onPrimaryContainerDark = Color(0xFFFFFFFF)
val secondaryDark = Color(0xFFFFB694)
val onSecondaryDark = Color(0xFF571F00)
val secondaryContainerDark = Color(0xFF692B08)
val onSecondaryContainerDark = Color(0xFFFFC5AC)
val tertiaryDark = Color(0xFFE7D652)
val onTertiaryDark = Color(0xFF363100)
val tertiaryContainerDark = Color(0xFFBCAD2B)
val onTertiaryContainerDark = Color(0xFF252100)
val errorDark = Color(0xFFFFB4AB)
val onErrorDark = Color(0xFF690005)
val errorContainerDark = Color(0xFF93000A)
val onErrorContainerDark = Color(0xFFFFDAD6)
val backgroundDark = Color(0xFF1D100B)
val onBackgroundDark = Color(0xFFF7DDD3)
val surfaceDark = Color(0xFF1D100B)
val onSurfaceDark = Color(0xFFF7DDD3)
val surfaceVariantDark = Color(0xFF594137)
val onSurfaceVariantDark = Color(0xFFE1BFB2)
val outlineDark = Color(0xFFA88A7E)
val outlineVariantDark = Color(0xFF594137)
val scrimDark = Color(0xFF000000)
val inverseSurfaceDark = Color(0xFFF7DDD3)
val inverseOnSurfaceDark = Color(0xFF3C2D27)
val inversePrimaryDark = Color(0xFFA14000)
val surfaceDimDark = Color(0xFF1D100B)
val surfaceBrightDark = Color(0xFF45362F)
val surfaceContainerLowestDark = Color(0xFF170B07)
val surfaceContainerLowDark = Color(0xFF261913)
val surfaceContainerDark = Color(0xFF2A1D17)
val surfaceContainerHighDark = Color(0xFF352720)
val surfaceContainerHighestDark = Color(0xFF41312B)

/**
 * Gray family in four roles (base, on, container, on-container), each with a Light and a Dark
 * variant, kept apart from the Material palettes above.
 */
val zSGrayLight = Color(0xFF424342)
val onZSGrayLight = Color(0xFFFFFFFF)
val zSGrayContainerLight = Color(0xFF666665)
val onZSGrayContainerLight = Color(0xFFFFFFFF)
val zSGrayDark = Color(0xFFC8C6C5)
val onZSGrayDark = Color(0xFF303030)
val zSGrayContainerDark = Color(0xFF4D4D4C)
val onZSGrayContainerDark = Color(0xFFECEAE9)
