package com.dorririx.zmonitor2.screens.customerOrder

/**
 * Default `{ null }` content-type function for the ready-orders
 * [androidx.compose.foundation.lazy.grid.LazyGridScope.items] call.
 */
internal object ReadyDefaultItemKey : (Any?) -> Any? {
    /**
     * Null for every item gives all ready cells one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
