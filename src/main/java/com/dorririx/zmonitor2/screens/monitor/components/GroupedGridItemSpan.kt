/*
 * Gives each index its staggered grid span by passing the item at that index to the span function,
 * so span can depend on the item.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class GroupedGridItemSpan(private val span: (group: Any?) -> StaggeredGridItemSpan, private val items: List<Any?>) :
    (Int) -> StaggeredGridItemSpan {

    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
