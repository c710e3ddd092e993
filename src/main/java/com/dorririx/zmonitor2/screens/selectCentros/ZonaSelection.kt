/*
 * Converts between the full zona list and the saved selection. buildZonaSelection prepares the
 * list shown on screen, and selectedZonasToSave reduces it to what gets stored.
 */
package com.dorririx.zmonitor2.screens.selectCentros

import com.dorririx.zmonitor2.model.Zona

// Orders by codigo; when neither codigo is positive, the two zonas count as equal.
private val ZONA_ORDER = Comparator<Zona> { zona, otherZona ->
    when {
        zona.codigo > 0 || otherZona.codigo > 0 -> zona.codigo - otherZona.codigo
        else -> 0
    }
}

fun buildZonaSelection(
    all: List<Zona>,
    selected: List<Zona>,
): List<Zona> {
    val selectedZonas = selected.filter { it.selected }
    val selectedByCodigo = selectedZonas.associateBy { it.codigo }

    return all
        .map { zona ->
            val selectedZona = selectedByCodigo[zona.codigo]
            // With no saved selection, every zona starts selected. For example, codigos 3 and 5
            // with nothing saved are both selected, but a saved 3 leaves 5 unselected.
            val shouldShowAll = selectedZonas.isEmpty()
            zona.copy(
                color = selectedZona?.color ?: zona.color,
                selected = shouldShowAll || selectedZona != null,
            )
        }
        .sortedWith(ZONA_ORDER)
}

fun selectedZonasToSave(zonas: List<Zona>): List<Zona> {
    // When codigos repeat, the first occurrence is kept.
    return zonas
        .filter { it.selected }
        .distinctBy { it.codigo }
}
