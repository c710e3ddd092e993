package com.dorririx.zmonitor2.screens.monitor

/**
 * Distribui cards em colunas verticais, de cima para baixo: os cards vão entrando na mesma
 * coluna enquanto a altura acumulada (com o espaçamento) não passar de [maxHeight]; quando
 * não cabe mais, começa a coluna seguinte. O primeiro card de cada coluna entra sempre.
 *
 * Devolve a quantidade de cards de cada coluna.
 */
fun flowColumnSizes(heights: List<Int>, maxHeight: Int, spacing: Int): List<Int> {
    val sizes = mutableListOf<Int>()
    // Long, so adding spacing to a large height cannot overflow Int.
    var used = 0L
    var count = 0
    for (h in heights) {
        // Never breaks before a column's first card, so a card taller than maxHeight gets its own
        // column. Heights 50,50,50, maxHeight 120, spacing 10 give [2, 1].
        if (count > 0 && used + spacing + h > maxHeight) {
            sizes += count
            count = 0
            used = 0L
        }
        used += if (count == 0) h else (spacing + h)
        count++
    }
    if (count > 0) sizes += count
    return sizes
}
