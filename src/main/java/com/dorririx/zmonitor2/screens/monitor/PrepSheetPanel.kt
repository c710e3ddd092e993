package com.dorririx.zmonitor2.screens.monitor

import androidx.compose.ui.graphics.ImageBitmap
import com.dorririx.zmonitor2.model.PrepStep

/** Estado do painel "Ficha de Preparação" de um produto. */
data class PrepSheetPanel(
    val codigo: Int,
    val produto: String,
    val loading: Boolean = true,
    val steps: List<PrepStep> = emptyList(),
    val photo: ImageBitmap? = null,
    /** URL da foto da ficha, alternativa a [photo]. */
    val photoUrl: String? = null,
)
