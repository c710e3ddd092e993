package com.dorririx.zmonitor2.screens.orderDetail

/** Index-based content-type lambda that gives every item a null content type. */
class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // The result is unused, but the lookup still throws for an index outside items.
        items[idx]
        return null
    }
}
