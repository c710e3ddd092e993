package com.dorririx.zmonitor2.theme

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get

/**
 * Holds the app theme chosen in the settings. [mode] is Compose state, so themed screens
 * recompose as soon as [apply] changes it.
 */
object ZsThemeController {
    var mode: ThemeMode by mutableStateOf(ThemeMode.fromPref(null))
        private set

    fun init(prefs: SharedPreferences) = apply(prefs[Prefs.appTheme])

    fun apply(value: String) {
        mode = ThemeMode.fromPref(value)
    }
}
