/*
 * Turns a staggered grid state into a suspend function that animates the grid to a given item
 * index.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState

internal class StaggeredGridScrollToItem(private val gridState: LazyStaggeredGridState) : suspend (Int) -> Unit {

    override suspend fun invoke(index: Int) {
        gridState.animateScrollToItem(index)
    }
}
