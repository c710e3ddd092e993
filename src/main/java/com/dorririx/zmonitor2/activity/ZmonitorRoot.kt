package com.dorririx.zmonitor2.activity

import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController
import com.dorririx.zmonitor2.navigation.ZsMonitorNavGraph

/** The app's Compose root: one nav controller for the monitor's graph. */
@Composable
fun ZmonitorRoot() = ZsMonitorNavGraph(rememberNavController())
