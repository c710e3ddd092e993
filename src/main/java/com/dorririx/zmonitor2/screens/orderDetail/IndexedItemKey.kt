package com.dorririx.zmonitor2.screens.orderDetail

/** Index-based key lambda: passes the index and the item at that index to [key]. */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or items[idx] throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
