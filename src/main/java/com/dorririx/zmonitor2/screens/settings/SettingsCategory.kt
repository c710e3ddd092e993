package com.dorririx.zmonitor2.screens.settings

/**
 * enabled defaults to true.
 */
data class SettingsCategory(
    val id: String,
    val title: String,
    val summary: String,
    val enabled: Boolean = true,
)
