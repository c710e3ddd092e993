package com.dorririx.zmonitor2.screens.monitor

/** Linha da ficha de pedidos suspensos/bloqueados. */
data class SuspendedLine(
    val texto: String,
    val comentario: Boolean = false,
)
