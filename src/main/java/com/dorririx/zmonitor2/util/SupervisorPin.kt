package com.dorririx.zmonitor2.util

import android.content.SharedPreferences

import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get

/**
 * Definição única da normalização e da verificação do PIN de supervisor.
 */
object SupervisorPin {
    const val MAX_LENGTH = 6

    /** Só dígitos, no máximo [MAX_LENGTH]. O truncamento vem **depois** do
     *  filtro, para a forma limpa prevalecer sobre o comprimento do rascunho. */
    fun normalize(value: String): String =
        value.filter { it.isDigit() }.take(MAX_LENGTH)

    /** Há um PIN gravado que, normalizado, não fica vazio. */
    fun configured(prefs: SharedPreferences): Boolean =
        normalize(get(prefs, Prefs.supervisorPin)).isNotEmpty()

    /** Compara sempre em forma normalizada; sem PIN gravado, qualquer input
     *  é aceite. */
    fun matches(prefs: SharedPreferences, input: String): Boolean {
        val stored = normalize(get(prefs, Prefs.supervisorPin))
        return stored.isEmpty() || stored == normalize(input)
    }
}
