package com.dorririx.zmonitor2.screens.monitor

/** Estado de foco de teclado de um card: sem foco, em foco ou com apagar armado. */
enum class KeyboardFocusState { NONE, FOCUSED, DELETE_ARMED }
