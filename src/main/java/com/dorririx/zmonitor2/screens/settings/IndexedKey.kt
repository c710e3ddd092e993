/*
 * Passes each index and its item to key, returning key's result.
 */
package com.dorririx.zmonitor2.screens.settings

class IndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
