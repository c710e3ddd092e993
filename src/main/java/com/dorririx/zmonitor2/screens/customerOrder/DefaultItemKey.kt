package com.dorririx.zmonitor2.screens.customerOrder

/**
 * Default `{ null }` content-type function for the orders
 * [androidx.compose.foundation.lazy.grid.LazyGridScope.items] call.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item makes all order cells share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
