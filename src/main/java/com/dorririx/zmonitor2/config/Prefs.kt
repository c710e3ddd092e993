package com.dorririx.zmonitor2.config

import android.content.SharedPreferences
import androidx.core.content.edit

/** Typed accessors over SharedPreferences. */

operator fun SharedPreferences.get(p: BoolPref): Boolean = getBoolean(p.key, p.default)

/**
 * A stored null falls back to the default, so this never returns null.
 */
operator fun SharedPreferences.get(p: StringPref): String = getString(p.key, p.default) ?: p.default

operator fun SharedPreferences.get(p: ColorPref): Int = getInt(p.key, p.default)

/**
 * Zero means no override. Opaque black (0xFF000000) is nonzero and is kept.
 */
fun Int.colorOverrideOrNull(): Int? = if (this == 0) null else this

/**
 * "12" reads as 12, while "" or "abc" falls back to the default.
 */
operator fun SharedPreferences.get(p: SizePref): Int =
    getString(p.key, p.default.toString())?.toIntOrNull() ?: p.default

/**
 * Only -1 hides the element, so a value of 0 still counts as visible.
 */
fun SharedPreferences.isVisible(p: SizePref): Boolean = get(p) != -1

fun SharedPreferences.set(p: BoolPref, value: Boolean) = edit().putBoolean(p.key, value).apply()
fun SharedPreferences.set(p: StringPref, value: String) = edit().putString(p.key, value).apply()
fun SharedPreferences.set(p: ColorPref, value: Int) = edit().putInt(p.key, value).apply()

fun SharedPreferences.set(p: SizePref, value: Int) =
    edit().putString(p.key, value.toString()).apply()

@JvmName("getString") fun get(prefs: SharedPreferences, p: StringPref): String = prefs.get(p)
@JvmName("setString") fun set(prefs: SharedPreferences, p: StringPref, value: String) = prefs.set(p, value)

/**
 * One-shot migration: snaps any client screen color stored as `-1` to `0`
 * (the "no override" value, see [colorOverrideOrNull]).
 *
 * Idempotent via [Prefs.clientColorsMigratedSentinel]; the sentinel is set
 * on first run and the migration is skipped afterward.
 */
fun migrateClientColorSentinel(prefs: SharedPreferences) {
    if (prefs.get(Prefs.clientColorsMigratedSentinel)) return
    val updates = Prefs.clientScreenColors.filter { p ->
        prefs.getInt(p.key, p.default) == -1
    }
    if (updates.isNotEmpty()) {
        prefs.edit {
            updates.forEach { p -> putInt(p.key, 0) }
        }
    }
    // The sentinel is set even when nothing changed, so a -1 saved later is kept.
    prefs.set(Prefs.clientColorsMigratedSentinel, true)
}

/**
 * One-shot first-run seeding. On a totally fresh install (no
 * SharedPreferences keys yet) write [Prefs.connectionMode]="1".
 * Idempotent; gated on [Prefs.firstRunSeeded].
 */
fun seedFirstRunDefaults(prefs: SharedPreferences) {
    if (prefs.get(Prefs.firstRunSeeded)) return
    // This check must run before the sentinel is written, because that write makes the map
    // non-empty. Existing installs keep their mode.
    if (prefs.all.isEmpty()) prefs.set(Prefs.connectionMode, "1")
    prefs.set(Prefs.firstRunSeeded, true)
}
