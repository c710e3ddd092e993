package com.dorririx.zmonitor2.screens.monitor

/**
 * Centros principais prontos sobre o total de um pedido. [completo] exige um total
 * maior que zero: um total zero nunca é completo.
 */
data class CentrosPrincipais(val prontos: Int, val total: Int) {
    /**
     * For example, (0, 0) is not complete, and (2, 2) is complete.
     */
    val completo: Boolean get() = total > 0 && prontos == total
}
