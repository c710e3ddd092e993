package com.dorririx.zmonitor2.screens.customerOrder

/**
 * Returns the key for the item at [index] of the orders grid by applying [key] to that item.
 */
internal class KeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Keys must be unique per item; Compose lazy grids reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
