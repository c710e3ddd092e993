/*
 * Gives each index its staggered grid span by passing the item at that index to the span function.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan as GridItemSpan

class StaggeredGridItemSpan(private val span: (pedido: Any?) -> GridItemSpan, private val items: List<Any?>) :
    (Int) -> GridItemSpan {

    override fun invoke(index: Int): GridItemSpan = span(items[index])
}
