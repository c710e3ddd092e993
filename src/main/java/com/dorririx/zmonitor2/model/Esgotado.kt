package com.dorririx.zmonitor2.model

/**
 * Sold-out product; checked marks it for unlocking.
 */
data class Esgotado(
    var codigo: Int = 0,
    var descricao: String? = null,
    @get:JvmName("isChecked")
    var checked: Boolean = false
)
