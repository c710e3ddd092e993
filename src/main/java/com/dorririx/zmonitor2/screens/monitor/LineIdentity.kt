package com.dorririx.zmonitor2.screens.monitor

/** Identificadores de consumo, impressora e tipo de centro de uma linha. */
data class LineIdentity(
    val consumoId: Int,
    val impressora: Int,
    val tipoCentro: Int,
)
