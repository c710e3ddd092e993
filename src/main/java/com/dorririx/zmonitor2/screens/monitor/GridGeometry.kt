package com.dorririx.zmonitor2.screens.monitor

/** Geometria da grade usada pela navegação por teclado. */
sealed interface GridGeometry {
    /** Total de posições da grade. */
    val count: Int

    /** Preenchimento em linha: índices contíguos distribuídos por [cols] colunas. */
    data class RowMajor(override val count: Int, val cols: Int) : GridGeometry

    /** Preenchimento em coluna: cada trilho é uma faixa contígua de `columnSizes[c]`. */
    data class ColumnMajor(val columnSizes: List<Int>) : GridGeometry {
        /**
         * The count is the sum of the track sizes, so empty tracks add nothing.
         */
        override val count: Int = columnSizes.sum()
    }

    /** Grupos com [cols] colunas, preenchidos em linha, contíguos. */
    data class Grouped(val groupSizes: List<Int>, val cols: Int) : GridGeometry {
        /**
         * The count spans every group. Each group lays its own items across cols columns.
         */
        override val count: Int = groupSizes.sum()
    }

    /**
     * Grupos lado a lado. [groupSizes] dá o nº de pedidos por grupo; [columnSizes] o
     * tamanho de cada trilho.
     */
    data class GroupedColumns(val groupSizes: List<Int>, val columnSizes: List<Int>) : GridGeometry {
        /**
         * The count comes from groupSizes only. columnSizes does not change it.
         */
        override val count: Int = groupSizes.sum()
    }
}
