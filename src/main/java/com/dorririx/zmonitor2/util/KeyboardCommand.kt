package com.dorririx.zmonitor2.util

/**
 * Identificadores semânticos de cada ação do teclado. Cada comando tem suas
 * teclas configuráveis em [KeyBindings] e o dispatcher ([toKeyPress])
 * traduz o evento físico para o comando.
 *
 * Manter os nomes estáveis porque aparecem como chave nas preferências
 * salvas.
 */
enum class KeyboardCommand {
    /**
     * Declaration order sets priority: the earliest command wins a key bound to several commands.
     */
    UP,

    DOWN,

    LEFT,

    RIGHT,

    CONFIRM,

    DELETE,

    TRANSFER,

    DETAIL,

    SOLD_OUT,

    TOGGLE,
}
