package com.dorririx.zmonitor2.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.config.set

import java.util.UUID

/**
 * Identificador estável deste terminal, gerado uma vez e persistido nas
 * preferências.
 *
 * Formato quando gerado: 32 caracteres hexadecimais (UUID sem hífenes).
 */
object TerminalId {

    /** Cache em memória — válido enquanto o processo viver (o ID não muda
     *  depois de gerado). Evita ler as SharedPreferences a cada pedido. */
    @Volatile
    private var cached: String? = null

    fun get(context: Context): String =
        cached ?: get(PreferenceManager.getDefaultSharedPreferences(context))

    @Synchronized
    fun get(preferences: SharedPreferences): String {
        cached?.let { return it }
        val stored = get(preferences, Prefs.terminalId)
        val resolved = resolve(stored, ::newId)
        // Grava só quando foi necessário gerar um novo id.
        if (resolved != stored) {
            set(preferences, Prefs.terminalId, resolved)
        }
        cached = resolved
        return resolved
    }

    /** Limpa o ID em memória, para que seja relido ou gerado de novo. */
    fun resetCache() {
        cached = null
    }

    /** O núcleo puro da decisão: reutilizar o gravado, ou gerar um novo. Isolado
     *  do Android (sem Context/SharedPreferences) para a regra poder ser testada
     *  em JVM; um valor em branco força a geração. */
    fun resolve(stored: String, generate: () -> String): String =
        if (stored.isNotBlank()) stored else generate()

    fun newId(): String =
        UUID.randomUUID().toString().replace("-", "")
}
