/*
 * Describes one top bar entry: the MonitorAction it triggers, plus its icon and label.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorririx.zmonitor2.screens.monitor.MonitorAction

/**
 * Only action, icon and label must be given.
 */
data class TopBarAction(
    val action: MonitorAction,
    val icon: Int,
    val label: String,
    val keepOriginalColors: Boolean = false,
    val iconSize: Dp = 24.dp,
)
