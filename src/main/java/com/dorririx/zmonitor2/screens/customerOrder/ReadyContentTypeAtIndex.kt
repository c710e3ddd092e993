/*
 * Maps a ready-grid index to a content type by applying the given function to that item.
 */
package com.dorririx.zmonitor2.screens.customerOrder

/** Ready-orders counterpart of [ContentTypeAtIndex]. */
internal class ReadyContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
