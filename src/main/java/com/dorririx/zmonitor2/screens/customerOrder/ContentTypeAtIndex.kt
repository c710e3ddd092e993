package com.dorririx.zmonitor2.screens.customerOrder

/** Content-type counterpart of [KeyAtIndex] for the orders `LazyVerticalGrid` `items(...)` call. */
internal class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Turns the grid's index-based callback into the item-based contentType function.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
