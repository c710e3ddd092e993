/*
 * Turns a ready-grid index into a key by applying the key function to that item.
 */
package com.dorririx.zmonitor2.screens.customerOrder

/** Ready-orders counterpart of [KeyAtIndex]. */
internal class ReadyKeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
