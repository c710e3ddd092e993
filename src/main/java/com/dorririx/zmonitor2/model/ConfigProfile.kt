/*
 * Immutable profile record with a numeric id, a name, and nullable descricao, versaoApp and
 * criadoEm strings.
 */
package com.dorririx.zmonitor2.model

data class ConfigProfile(
    val id: Int,
    val nome: String,
    val descricao: String?,
    val versaoApp: String?,
    val criadoEm: String?
)
