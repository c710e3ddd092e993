/*
 * Draws the item at an index as a PrinterRow; click and delete forward that index to viewModel's
 * editPrinter and deletePrinter.
 */
package com.dorririx.zmonitor2.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PrinterItemContent(
    private val items: List<Any>,
    private val viewModel: PrinterManagerViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item is not a PrinterDisplay.
        val display = items[index] as PrinterManagerViewModel.PrinterDisplay
        PrinterRow(
            item = display,
            onClick = { viewModel.editPrinter(index) },
            onDelete = { viewModel.deletePrinter(index) }
        )
    }
}
