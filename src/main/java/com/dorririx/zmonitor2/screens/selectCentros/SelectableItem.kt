/*
 * Plain display data for one row of the selection screen.
 */
package com.dorririx.zmonitor2.screens.selectCentros

data class SelectableItem(
    val codigo: Int,
    val descricao: String,
    val color: String,
    val selected: Boolean,
    val showColorPicker: Boolean,
)
