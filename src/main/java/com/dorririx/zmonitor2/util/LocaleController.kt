/*
 * Keeps the app's UI language in step with a saved preference at startup. init reads the saved tag
 * and asks decidir to compare it with the locale AppCompatDelegate currently reports. The result
 * either applies the saved tag, stores the active one, or leaves both alone.
 */
package com.dorririx.zmonitor2.util

import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get

/**
 * Aplica / recorda a lingua da UI via AppCompatDelegate; aqui so aplicamos a escolha.
 */
object LocaleController {

    /**
     * The empty tag means following the system default. decidir adopts an active language only if
     * it is in this list; the saved value is not checked against it.
     */
    val supportedTags = listOf("", "pt", "en", "es", "fr")

    fun init(prefs: SharedPreferences) {
        val gravado = prefs[Prefs.language]
        // For example, saved "" with active "fr" gives Adoptar("fr"), which writes "fr" to prefs.
        // Saved "en" with active "pt" gives Aplicar("en").
        when (val arranque = decidir(gravado, currentTag())) {
            is Arranque.Aplicar -> apply(arranque.tag)
            is Arranque.Adoptar -> prefs.edit().putString(Prefs.language.key, arranque.tag).apply()
            Arranque.Nada -> Unit
        }
    }

    /**
     * Decisao pura do arranque (testavel sem Android). Tags validos = supportedTags.
     */
    internal fun decidir(guardado: String, emVigor: String): Arranque {
        val un = guardado.trim()
        return when {
            // A non-blank saved value always wins. Its trimmed form is what gets compared and
            // applied.
            un.isNotEmpty() ->
                if (un == emVigor) Arranque.Nada else Arranque.Aplicar(un)
            emVigor.isNotEmpty() && emVigor in supportedTags ->
                Arranque.Adoptar(emVigor)
            else -> Arranque.Nada
        }
    }

    sealed interface Arranque {
        data object Nada : Arranque
        data class Adoptar(val tag: String) : Arranque
        data class Aplicar(val tag: String) : Arranque
    }

    /**
     * Only the language of the first app locale is read, so "pt-BR" yields "pt". With no app
     * locale set, this returns "".
     */
    private fun currentTag(): String =
        AppCompatDelegate.getApplicationLocales()[0]?.language ?: ""

    /**
     * A blank tag clears the app locale list instead of building one from it.
     */
    fun apply(tag: String) {
        /// Tag vazio -> lista de locales vazia (segue o default).
        AppCompatDelegate.setApplicationLocales(
            if (tag.isBlank()) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(tag))
    }
}
