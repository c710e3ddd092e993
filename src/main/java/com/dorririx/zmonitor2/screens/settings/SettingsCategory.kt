package com.dorririx.zmonitor2.screens.settings

/**
 * Visible only in this file; enabled defaults to true.
 */
private data class SettingsCategory(
    val id: String,
    val title: String,
    val summary: String,
    val enabled: Boolean = true,
)
