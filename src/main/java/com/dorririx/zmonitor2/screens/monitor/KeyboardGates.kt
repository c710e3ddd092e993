package com.dorririx.zmonitor2.screens.monitor

/**
 * Regras de permissão usadas para controlar os atalhos por teclado.
 */
data class KeyboardGates(
    val readOnly: Boolean,
    val isTakeAway: Boolean,
    val allowCancel: Boolean,
    val allowTransfer: Boolean,
)
