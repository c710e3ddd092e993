/*
 * Carries the extra zSGray color family; @Immutable lets Compose treat instances as unchanging.
 */
package com.dorririx.zmonitor2.theme

import androidx.compose.runtime.Immutable

@Immutable
data class ExtendedColorScheme(
    val zSGray: ColorFamily
)
