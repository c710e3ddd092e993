package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.ui.graphics.Color

/**
 * Chip de tipo de pedido: clave que filtra, etiqueta, conteo y color opcional
 * del chip (null = sin color).
 */
data class OrderTypeChip(val key: String, val label: String, val count: Int, val color: Color? = null)
