/*
 * Immutable message record holding an id, text, an optional origin and an optional creation date.
 */
package com.dorririx.zmonitor2.model

import java.util.Date

data class CentroMessage(
    val mensagemId: String,
    val texto: String,
    val origem: String? = null,
    val criadoEm: Date? = null
)
