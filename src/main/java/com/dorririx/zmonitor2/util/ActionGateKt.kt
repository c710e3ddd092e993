package com.dorririx.zmonitor2.util

/** Window during which a repeat tap of the SAME action is ignored. */
const val ACTION_REPEAT_WINDOW_MS = 1_000L
