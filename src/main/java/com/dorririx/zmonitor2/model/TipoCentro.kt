/*
 * Maps the integer codes 0, 1 and 2 to centre types; getTipo falls back to PRIMARIO for any other
 * code, such as 5 or -1.
 */
package com.dorririx.zmonitor2.model

enum class TipoCentro(val tipo: Int) {
    PRIMARIO(0),
    SECUNDARIO(1),
    INFORMATIVO(2);

    companion object {
        @JvmStatic
        fun getTipo(status: Int): TipoCentro {
            return when (status) {
                0 -> PRIMARIO
                1 -> SECUNDARIO
                2 -> INFORMATIVO
                else -> PRIMARIO
            }
        }
    }
}
