/*
 * Value holder whose fields default to null, except qtd, which starts at 0.0.
 */
package com.dorririx.zmonitor2.model

data class Pending(
    @JvmField var codigo: Int? = null,
    @JvmField var mesa: Int? = null,
    @JvmField var lugar: Int? = null,
    @JvmField var qtd: Double = 0.0,
    @JvmField var descricao: String? = null,
    @JvmField var impressora: Int? = null
)
