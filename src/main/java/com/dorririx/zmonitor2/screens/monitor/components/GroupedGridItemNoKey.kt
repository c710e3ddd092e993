package com.dorririx.zmonitor2.screens.monitor.components

class GroupedGridItemNoKey(private val items: List<Any?>) : (Int) -> Any? {

    // Every item shares the null content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // The bare read is kept so an out-of-range index still throws.
        items[index]
        return null
    }
}
