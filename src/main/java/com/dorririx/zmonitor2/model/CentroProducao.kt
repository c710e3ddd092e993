package com.dorririx.zmonitor2.model

/**
 * Centro de produção (impressora). color is the "#RRGGBB" chosen on the monitor.
 */
data class CentroProducao(
    var id: Int = 0,
    var codigo: Int = 0,
    var descricao: String? = null,
    var color: String = "#FFFFFF",
    @get:JvmName("isSelected")
    var selected: Boolean = false
)
