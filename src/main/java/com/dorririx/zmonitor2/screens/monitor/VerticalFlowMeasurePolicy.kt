/*
 * Measures every child at one fixed column width and groups them into columns with
 * flowColumnSizes. It reports that grouping through the callback, sizes the layout from the column
 * count and the tallest column, then places children column by column.
 */
package com.dorririx.zmonitor2.screens.monitor

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

/**
 * Distribui os filhos em colunas verticais de largura fixa, de cima para baixo, usando a
 * altura real medida de cada filho (ver [flowColumnSizes]). Informa em [onColumns] quantos
 * filhos ficaram em cada coluna.
 */
class VerticalFlowMeasurePolicy(
    private val columnWidth: Dp,
    private val spacing: Dp,
    private val onColumns: (List<Int>) -> Unit,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Negative dp values are clamped to zero so the Constraints built below never get a
        // negative width.
        val cw = columnWidth.roundToPx().coerceAtLeast(0)
        val sp = spacing.roundToPx().coerceAtLeast(0)
        val maxH = constraints.maxHeight

        // The width is pinned; the height is free up to the container's maximum.
        val childConstraints = Constraints(minWidth = cw, maxWidth = cw, maxHeight = maxH)
        val placeables = measurables.map { it.measure(childConstraints) }
        val heights = placeables.map { it.height }

        val sizes = flowColumnSizes(heights, maxH, sp)
        // Runs on every measure pass.
        onColumns(sizes)

        // For example, 3 columns with cw 200 and sp 16 give 3*200 + 2*16 = 632.
        val layoutWidth = if (sizes.isEmpty()) 0 else sizes.size * cw + (sizes.size - 1) * sp
        var layoutHeight = 0
        var index = 0
        for (size in sizes) {
            // The column's height is the children's heights plus one gap between each pair.
            val total = placeables.subList(index, index + size).sumOf { it.height } + sp * (size - 1)
            if (total > layoutHeight) layoutHeight = total
            index += size
        }

        return layout(
            constraints.constrainWidth(layoutWidth),
            constraints.constrainHeight(layoutHeight),
        ) {
            var i = 0
            sizes.forEachIndexed { col, size ->
                var y = 0
                // For example, column 2 with cw 200 and sp 16 starts at x = 432.
                val x = col * (cw + sp)
                for (r in 0 until size) {
                    val p = placeables[i++]
                    p.placeRelative(x, y)
                    y += p.height + sp
                }
            }
        }
    }
}
