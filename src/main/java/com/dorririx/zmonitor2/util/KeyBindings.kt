package com.dorririx.zmonitor2.util

import android.content.SharedPreferences
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.config.set

/**
 * Tabela de mapeamento tecla → [KeyboardCommand].
 *
 * Nas preferências uma tecla pode estar em vários comandos. Na hora do
 * dispatch [commandOf] devolve o PRIMEIRO comando, em ordem de
 * [KeyboardCommand.values()], que contém a tecla.
 */
class KeyBindings private constructor(
    private val byKeyCode: Map<Int, KeyboardCommand>,
) {
    /** Resolve uma tecla via keyCode nativo. Null = tecla sem binding. */
    fun commandOf(key: Key): KeyboardCommand? = byKeyCode[key.nativeKeyCode]

    /** Todas as teclas atualmente ligadas a [command]. */
    fun codesOf(command: KeyboardCommand): List<Int> =
        byKeyCode.filterValues { it == command }.keys.toList()

    /**
     * Properties initialise in declaration order, so DEFAULTS must stay above DEFAULT, which
     * indexes it during initialisation.
     */
    companion object {
        /** KeyCode que representa a ausência de tecla. */
        const val NO_KEY = 0

        /**
         * Bindings iniciais, usados para os comandos que o usuário ainda
         * não customizou.
         */
        val DEFAULTS: Map<KeyboardCommand, List<Int>> = mapOf(
            KeyboardCommand.UP to listOf(Key.DirectionUp),
            KeyboardCommand.DOWN to listOf(Key.DirectionDown),
            KeyboardCommand.LEFT to listOf(Key.DirectionLeft),
            KeyboardCommand.RIGHT to listOf(Key.DirectionRight),
            KeyboardCommand.CONFIRM to listOf(Key.Enter, Key.NumPadEnter),
            KeyboardCommand.DELETE to listOf(Key.Delete, Key.Backspace),
            KeyboardCommand.TRANSFER to listOf(Key.Spacebar),
            KeyboardCommand.DETAIL to listOf(Key.Tab),
            KeyboardCommand.SOLD_OUT to listOf(Key.E),
            KeyboardCommand.TOGGLE to listOf(Key.Insert, Key.NumPadAdd, Key.Plus, Key.Equals),
        ).mapValues { (_, keys) -> keys.map { it.nativeKeyCode } }

        /** Bindings montados a partir de [DEFAULTS]. */
        val DEFAULT: KeyBindings = KeyBindings(
            index(DEFAULTS)
        )

        /**
         * Teclas que *sempre* fecham janelas/diálogos, independentemente dos
         * bindings customizados. Não são comandos de [KeyboardCommand].
         */
        val CANCEL_KEYS: Set<Int> = setOf(
            Key.Escape.nativeKeyCode,
            Key.Back.nativeKeyCode,
        )

        /** True se [code] é uma das [CANCEL_KEYS]. */
        fun isCancelKey(code: Int): Boolean = code in CANCEL_KEYS

        /** Carrega os bindings do SharedPreferences. Comandos sem preferência
         *  válida caem no fallback [DEFAULTS]. Comandos desabilitados são
         *  representados por lista vazia (preferência como `"0"`). */
        fun load(preferences: SharedPreferences): KeyBindings {
            // Every command is resolved here. Disabled ones simply add no keys to the index.
            val byCommand = KeyboardCommand.values()
                .associateWith { codesOf(preferences, it) }
            return KeyBindings(index(byCommand))
        }

        /** Lista de keyCodes vinculados a [command], do SharedPreferences.
         *  Devolve os defaults quando a preferência não tem valor válido, ou
         *  vazio quando o usuário desabilitou explicitamente. */
        fun codesOf(preferences: SharedPreferences, command: KeyboardCommand): List<Int> {
            // A command with no entry in Prefs.keyBindings loads as disabled, not as DEFAULTS.
            val pref = Prefs.keyBindings[command.name] ?: return emptyList()
            // parse gives null for empty or unreadable values, which fall back to DEFAULTS. The
            // "0" sentinel gives an empty list and stays disabled.
            return parse(preferences.get(pref)) ?: DEFAULTS[command].orEmpty()
        }

        /** Salva (ou desabilita, passando lista vazia) os keyCodes de
         *  [command]. Não valida colisão; só persiste. */
        fun setCodes(
            preferences: SharedPreferences,
            command: KeyboardCommand,
            codes: List<Int>,
        ) {
            // Without a preference entry, nothing is stored.
            val pref = Prefs.keyBindings[command.name] ?: return
            // Sentinela "0" diferencia "desabilitado" de "nunca configurado"
            // (que cai em DEFAULTS via pref vazia).
            preferences.set(pref, if (codes.isEmpty()) "0" else codes.joinToString(","))
        }

        /** Primeiro comando (em ordem de declaração de `KeyboardCommand`) que
         *  contém [code] em sua lista atual. Devolve null se a tecla está
         *  livre. */
        fun commandOwning(
            preferences: SharedPreferences,
            code: Int,
        ): KeyboardCommand? = KeyboardCommand.values().firstOrNull {
            // This reads preferences for every command on each call. It uses the same first-wins
            // order as index, so it agrees with commandOf on bindings that load built from the
            // same preferences.
            code in codesOf(preferences, it)
        }

        /** Reseta todos os comandos para [DEFAULTS]. */
        fun resetAll(preferences: SharedPreferences) {
            // Only commands with a preference entry are reset. An empty string makes parse return
            // null, so load falls back to DEFAULTS.
            Prefs.keyBindings.values.forEach { pref ->
                preferences.set(pref, "")  // "" → fallback DEFAULTS em load
            }
        }

        /** Carrega `pref` como lista de keyCodes — `null` = sem valor válido
         *  (→ DEFAULTS), lista vazia = desabilitado. Os zeros e inválidos são
         *  filtrados; se sobrou algo, devolve. */
        private fun parse(raw: String): List<Int>? {
            // Examples: "66, 61,66" gives [66, 61]; "0" gives an empty list; "0,66" gives [66]; ""
            // or "abc" gives null. Unreadable pieces are dropped, not rejected.
            val codes = raw.split(',')
                .mapNotNull { it.trim().toIntOrNull() }
                .filter { it != 0 }
                .distinct()
            // A string pode ter só o sentinela "0" (desabilitado).
            // Aqui diferenciamos "lista vazia" de "nunca salvou".
            return if (codes.isEmpty() && raw.split(',').any { it.trim().toIntOrNull() == 0 }) {
                // Reached only when a "0" is present and no nonzero code survived, e.g. "0,abc".
                emptyList()
            } else if (codes.isEmpty()) null else codes
        }

        private fun index(
            codesByCommand: Map<KeyboardCommand, List<Int>>,
        ): Map<Int, KeyboardCommand> {
            // Primeira ocorrência vence em caso de colisão.
            val out = mutableMapOf<Int, KeyboardCommand>()
            // Enum order plus putIfAbsent gives a key bound to several commands to the one
            // declared first. For example, Enter on both CONFIRM and TOGGLE dispatches CONFIRM.
            for (command in KeyboardCommand.values()) {
                // Commands missing from the map, or with an empty list, contribute no keys.
                for (code in codesByCommand[command].orEmpty()) {
                    out.putIfAbsent(code, command)
                }
            }
            return out
        }

        /** Resolve um keyCode nativo para um nome legível. As teclas
         *  principais têm nomes fixos; as demais usam
         *  `KeyEvent.keyCodeToString`. */
        fun keyLabel(code: Int): String = SPECIAL_LABELS[code] ?: try {
            // `KeyEvent.keyCodeToString` devolve "KEYCODE_DPAD_UP" etc. —
            // tira o prefixo e capitaliza cada palavra.
            KeyEvent.keyCodeToString(code)
                .removePrefix("KEYCODE_")
                .split('_')
                .joinToString(" ") { word ->
                    word.lowercase().replaceFirstChar { it.uppercase() }
                }
        } catch (e: Throwable) {
            // Fallback numérico para exibir.
            code.toString()
        }

        // Checked before keyCodeToString, so these keys show fixed labels. Other keys use the
        // formatted keycode name, e.g. "KEYCODE_PAGE_DOWN" becomes "Page Down".
        private val SPECIAL_LABELS: Map<Int, String> = mapOf(
            Key.DirectionUp.nativeKeyCode to "\u2191",
            Key.DirectionDown.nativeKeyCode to "\u2193",
            Key.DirectionLeft.nativeKeyCode to "\u2190",
            Key.DirectionRight.nativeKeyCode to "\u2192",
            Key.Enter.nativeKeyCode to "Enter",
            Key.NumPadEnter.nativeKeyCode to "Num Enter",
            Key.Delete.nativeKeyCode to "Delete",
            Key.Backspace.nativeKeyCode to "Backspace",
            Key.Spacebar.nativeKeyCode to "Espa\u00e7o",
            Key.Tab.nativeKeyCode to "Tab",
            Key.Insert.nativeKeyCode to "Insert",
            Key.NumPadAdd.nativeKeyCode to "Num +",
            Key.Plus.nativeKeyCode to "+",
            Key.Equals.nativeKeyCode to "=",
            Key.Minus.nativeKeyCode to "-",
            Key.Escape.nativeKeyCode to "Esc",
            Key.Back.nativeKeyCode to "Back",
        )

        // ── Helpers de UI ──
        /** Converte o valor cru (sentinelas, vírgulas, lixo) numa lista
         *  válida de keyCodes. Se o valor não é válido, devolve
         *  [DEFAULTS][command]. */
        fun parseForUi(raw: String, command: KeyboardCommand): List<Int> =
            parse(raw) ?: DEFAULTS[command].orEmpty()

        /** True se o usuário customizou pelo menos um comando. */
        fun isCustomised(preferences: SharedPreferences): Boolean =
            KeyboardCommand.values().any { command ->
                val pref = Prefs.keyBindings[command.name]!!
                // A stored "0" counts as customised. Empty or unreadable values do not, matching
                // the DEFAULTS fallback.
                parse(preferences.get(pref)) != null
            }
    }
}
