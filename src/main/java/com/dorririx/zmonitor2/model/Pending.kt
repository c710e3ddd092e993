package com.dorririx.zmonitor2.model

/**
 * Every field is nullable except qtd, which defaults to 0.0.
 */
data class Pending(
    var codigo: Int? = null,
    var mesa: Int? = null,
    var lugar: Int? = null,
    var qtd: Double = 0.0,
    var descricao: String? = null,
    var impressora: Int? = null
)
