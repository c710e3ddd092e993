package com.dorririx.zmonitor2.screens.monitor

/**
 * Aplica um deslocamento direcional à navegação por setas em uma grade; retorna o novo índice ou null se não se mexe.
 * Grade vazia dá null; [current] nulo ou fora da grade dá 0.
 */
fun GridGeometry.nextIndex(current: Int?, dir: NavDirection): Int? {
    if (count <= 0) return null
    if (current == null || current !in 0 until count) return 0
    return when (this) {
        is GridGeometry.RowMajor -> nextRowMajor(this, current, dir)
        is GridGeometry.ColumnMajor -> nextInColumns(columnSizes.map { List(it) { 1 } }, current, dir)
        is GridGeometry.Grouped -> nextGrouped(this, current, dir)
        is GridGeometry.GroupedColumns -> nextInColumns(columns(), current, dir)
    }
}

private fun nextRowMajor(geometry: GridGeometry.RowMajor, i: Int, dir: NavDirection): Int? {
    // Clamped so a zero or negative column count cannot divide by zero; such a grid acts as a
    // single column.
    val cols = geometry.cols.coerceAtLeast(1)
    val row = i / cols
    val col = i % cols
    val lastRow = (geometry.count - 1) / cols

    return when (dir) {
        NavDirection.LEFT -> if (col > 0) i - 1 else null
        NavDirection.RIGHT -> if (col < cols - 1 && i + 1 < geometry.count) i + 1 else null
        NavDirection.UP -> if (row > 0) i - cols else null
        NavDirection.DOWN ->
            when {
                i + cols < geometry.count -> i + cols
                // With no cell directly below but a shorter last row, this jumps to the last item.
                // Example: 7 items in 3 columns, DOWN from 5 goes to 6.
                row < lastRow -> geometry.count - 1
                else -> null
            }
    }
}

private fun GridGeometry.GroupedColumns.columns(): List<List<Int>> {
    var offset = 0
    return columnSizes.map { size ->
        val start = offset.coerceAtMost(groupSizes.size)
        offset += size.coerceAtLeast(0)
        groupSizes.subList(start, offset.coerceAtMost(groupSizes.size))
    }
}

/**
 * Navegação em uma grade coluna por coluna. Cada entrada de [columns]
 * é a lista de tamanhos de célula da coluna, na ordem do topo para a base;
 * tamanhos não positivos e colunas vazias são ignorados.
 */
private fun nextInColumns(columns: List<List<Int>>, i: Int, dir: NavDirection): Int? {
    // Dropping empty columns means every starts entry has an element 0 for the lookups below.
    // Example: [[2,1],[3]] gives starts [[0,2],[3]] and total 6.
    val nonEmpty = columns.map { col -> col.filter { it > 0 } }.filter { it.isNotEmpty() }
    var offset = 0
    val starts = nonEmpty.map { sizes ->
        IntArray(sizes.size) { row ->
            val current = offset
            offset += sizes[row]
            current
        }
    }
    val total = offset
    // Filtering can make total smaller than count, and an index beyond it does not move.
    if (i >= total) return null
    val col = starts.indexOfLast { it[0] <= i }
    val row = starts[col].indexOfLast { it <= i }
    val posInCell = i - starts[col][row]
    return when (dir) {
        NavDirection.LEFT ->
            if (col > 0) nextInColumnsBeside(row, nonEmpty, starts, col - 1) else null
        NavDirection.RIGHT ->
            if (col < nonEmpty.size - 1) nextInColumnsBeside(row, nonEmpty, starts, col + 1) else null
        NavDirection.UP ->
            when {
                posInCell > 0 -> i - 1
                row > 0 -> nextInColumnsLast(starts, nonEmpty, col, row - 1)
                else -> null
            }
        NavDirection.DOWN ->
            when {
                posInCell < nonEmpty[col][row] - 1 -> i + 1
                row < nonEmpty[col].size - 1 -> nextInColumnsFirst(starts, col, row + 1)
                else -> null
            }
    }
}

/** Primeiro índice da linha [row] da coluna [col]. */
private fun nextInColumnsFirst(starts: List<IntArray>, col: Int, row: Int) = starts[col][row]

/** Último índice da linha [row] da coluna [col]. */
private fun nextInColumnsLast(
    starts: List<IntArray>,
    nonEmpty: List<List<Int>>,
    col: Int,
    row: Int,
) = starts[col][row] + nonEmpty[col][row] - 1

/** Entrada na coluna vizinha mantendo o mesmo [row], ou a última linha dela se não houver. */
private fun nextInColumnsBeside(
    row: Int,
    nonEmpty: List<List<Int>>,
    starts: List<IntArray>,
    target: Int,
): Int {
    // Moving into a shorter neighbour column lands on its last row.
    val targetRow = row.coerceAtMost(nonEmpty[target].size - 1)
    return nextInColumnsFirst(starts, target, targetRow)
}

private fun nextGrouped(geometry: GridGeometry.Grouped, i: Int, dir: NavDirection): Int? {
    val sizes = geometry.groupSizes.filter { it > 0 }
    if (sizes.isEmpty()) return null
    val cols = geometry.cols.coerceAtLeast(1)
    val starts = IntArray(sizes.size)
    for (g in 1 until sizes.size) starts[g] = starts[g - 1] + sizes[g - 1]
    val g = starts.indices.lastOrNull { starts[it] <= i } ?: 0
    val offset = i - starts[g]
    val row = g / cols
    val col = g % cols
    val lastRow = (sizes.size - 1) / cols

    return when (dir) {
        NavDirection.LEFT -> if (col > 0) starts[g - 1] else null
        NavDirection.RIGHT -> if (col < cols - 1 && g + 1 < sizes.size) starts[g + 1] else null
        NavDirection.UP ->
            when {
                offset > 0 -> i - 1
                // Leaving a group upward lands on the last cell of the group above.
                row > 0 -> starts[g - cols] + sizes[g - cols] - 1
                else -> null
            }
        NavDirection.DOWN ->
            when {
                offset < sizes[g] - 1 -> i + 1
                g + cols < sizes.size -> starts[g + cols]
                // Same fallback as row-major: if the last row is short, go to the first cell of
                // the last group.
                row < lastRow -> starts[sizes.size - 1]
                else -> null
            }
    }
}
