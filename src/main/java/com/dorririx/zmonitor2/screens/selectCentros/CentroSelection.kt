/*
 * Builds the list shown when choosing centros and reduces it back to what is stored: saved entries
 * keep their colour and lead the list, and only selected ones are stored, one per codigo.
 */
package com.dorririx.zmonitor2.screens.selectCentros

import com.dorririx.zmonitor2.model.CentroProducao

fun buildCentroSelection(
    all: List<CentroProducao>,
    selected: List<CentroProducao>
): List<CentroProducao> {
    val selectedCentros = selected.filter { it.selected }
    // With nothing saved as selected, every centro starts selected.
    if (selectedCentros.isEmpty()) {
        return all.map { it.copy(selected = true) }
    }

    val selectedByCodigo = selectedCentros.associateBy { it.codigo }
    // Order within each half follows all, not the saved list.
    val (isSelected, notSelected) = all.partition { selectedByCodigo.containsKey(it.codigo) }

    val selectedList = isSelected.map { centro ->
        centro.copy(
            color = selectedByCodigo.getValue(centro.codigo).color,
            selected = true
        )
    }
    val notSelectedList = notSelected.map { it.copy(selected = false) }

    return selectedList + notSelectedList
}

fun selectedCentrosToSave(centros: List<CentroProducao>): List<CentroProducao> {
    return centros
        .filter { it.selected }
        .distinctBy { it.codigo }
}
