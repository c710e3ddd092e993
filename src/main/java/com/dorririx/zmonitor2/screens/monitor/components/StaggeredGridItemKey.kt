/*
 * Turns an index into a key by applying the key function to the item at that index.
 */
package com.dorririx.zmonitor2.screens.monitor.components

class StaggeredGridItemKey(private val key: (pedido: Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
