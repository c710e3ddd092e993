/*
 * Adapts a per-item span function to the index-based form the lazy grid asks for, by looking the
 * item up in the ready-orders list.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Ready-orders counterpart of [SpanAtIndex]. */
internal class ReadySpanAtIndex(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
