package com.dorririx.zmonitor2.screens.monitor

/** Estado do painel "Pedidos Suspensos/Bloqueados" de uma mesa/lugar. */
data class SuspendedPanel(
    val mesa: Int,
    val lugar: Int,
    val centro: Int,
    val mesaLabel: String,
    val centroNome: String? = null,
    val loading: Boolean = true,
    val linhas: List<SuspendedLine> = emptyList(),
)
