package com.dorririx.zmonitor2.screens.monitor

import android.util.Log

import androidx.compose.ui.graphics.asImageBitmap

import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.util.PrepPhoto

import kotlinx.coroutines.flow.update

/**
 * Abre a ficha técnica: carrega o PrepSheet e descodifica a foto. Só actualiza o painel
 * se ainda estiver aberto para o mesmo código (o utilizador pode fechar/mudar entretanto).
 */
internal suspend fun openPrepSheet(repository: IRepository, codigo: Int, model: MonitorViewModel) {
    // A load failure is treated like a missing sheet, so the panel still finishes loading.
    val sheet = try {
        repository.getPrepSheet(codigo)
    } catch (e: Exception) {
        Log.e("MonitorViewModel", "Error in getPrepSheet($codigo)", e)
        null
    }
    // Sem bitmap descodificado, a UI recorre ao photoUrl.
    val photoBitmap = PrepPhoto.decode(sheet?.photo)?.asImageBitmap()
    model._uiState.update { s ->
        val cur = s.prepSheet?.takeIf { it.codigo == codigo } ?: return@update s
        // loading is cleared even when loading failed, leaving empty steps; photoUrl is set only
        // when no bitmap was decoded.
        s.copy(prepSheet = cur.copy(
            loading = false,
            steps = sheet?.steps ?: emptyList(),
            photo = photoBitmap,
            photoUrl = if (photoBitmap == null) sheet?.photoUrl else null))
    }
}
