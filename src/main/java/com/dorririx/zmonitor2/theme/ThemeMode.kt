/*
 * Theme choices, each tied to the string stored in preferences.
 */
package com.dorririx.zmonitor2.theme

enum class ThemeMode(val prefValue: String) {
    LIGHT("0"), DARK("1"), HIGH_CONTRAST("2");
    companion object {
        /**
         * Null or unmatched input, e.g. "5", falls back to HIGH_CONTRAST.
         */
        fun fromPref(value: String?): ThemeMode = entries.firstOrNull { it.prefValue == value } ?: HIGH_CONTRAST
    }
}
