package com.dorririx.zmonitor2.screens.monitor

/**
 * Estado do teclado da grade de pedidos: a chave em foco, a chave com o modo apagar
 * armado e a geometria atual da grade.
 */
interface GridKeyboard {
    /**
     * Null means that no card has delete armed or has focus.
     */
    val deleteArmedKey: Int?
    val focusedKey: Int?

    var geometry: GridGeometry

}
