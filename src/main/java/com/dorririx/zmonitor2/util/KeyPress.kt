package com.dorririx.zmonitor2.util

/**
 * Resultado de [toKeyPress]: o comando a executar e se o evento vem de
 * uma tecla *mantida* (auto-repeat) em vez de um toque discreto.
 */
data class KeyPress(
    val command: KeyboardCommand,
    val repeat: Boolean,
)
