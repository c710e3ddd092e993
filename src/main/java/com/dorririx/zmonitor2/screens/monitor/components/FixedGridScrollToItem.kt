/*
 * Turns a lazy list state into a suspend function that animates the list to a given item index.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.lazy.LazyListState

internal class FixedGridScrollToItem(private val listState: LazyListState) : suspend (Int) -> Unit {

    override suspend fun invoke(index: Int) {
        listState.animateScrollToItem(index)
    }
}
