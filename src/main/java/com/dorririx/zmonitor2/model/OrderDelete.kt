package com.dorririx.zmonitor2.model

/**
 * A row of pedidosext_apagar: the deleted line id and when it was deleted.
 */
data class OrderDelete(
    var id: Int = 0,
    var lastupdate: String? = null
)
