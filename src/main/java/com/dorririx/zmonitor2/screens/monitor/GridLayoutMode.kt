package com.dorririx.zmonitor2.screens.monitor

/** Modo de disposição dos pedidos na grade. */
enum class GridLayoutMode {
    /**
     * Declaration order fixes each constant's ordinal and its place in entries.
     */
    FIXED_GRID,
    VERTICAL_FLOW,
    STAGGERED_GRID,
}
