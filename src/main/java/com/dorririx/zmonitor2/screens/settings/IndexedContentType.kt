/*
 * Yields null for any index; an out-of-range index still throws.
 */
package com.dorririx.zmonitor2.screens.settings

class IndexedContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
