/*
 * Gives the screens one Compose theme entry point that passes its content straight to
 * ZsMonitorTheme.
 */
package com.dorririx.zmonitor2.activity

import androidx.compose.runtime.Composable
import com.dorririx.zmonitor2.theme.ZsMonitorTheme

@Composable
fun MonitorTheme(content: @Composable () -> Unit) = ZsMonitorTheme(content = content)
