/*
 * Mutable codigo and nome pair, defaulting to 0 and null, exposed as plain fields.
 */
package com.dorririx.zmonitor2.model

data class Operator(
    @JvmField var codigo: Int = 0,
    @JvmField var nome: String? = null
)
