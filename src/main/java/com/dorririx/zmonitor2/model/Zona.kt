package com.dorririx.zmonitor2.model

/**
 * White ("#FFFFFF") means no colour was chosen for the zona.
 */
data class Zona(
    var codigo: Int = 0,
    var descricao: String? = null,
    var color: String = "#FFFFFF",
    @get:JvmName("isSelected")
    var selected: Boolean = false
)
