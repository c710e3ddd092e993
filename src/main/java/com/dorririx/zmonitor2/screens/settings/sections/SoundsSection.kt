/*
 * Builds the sound settings as a disclaimer followed by five beep categories, each pairing an
 * on/off switch with a sound-picker row. Each category reads and writes its two Prefs keys through
 * SettingsViewModel's getBool, setBool and getString, and hands sound picking to requestRingtone.
 * ringtoneTitle turns the stored URI string into the label shown under the picker, and the picker
 * row is disabled while its switch is off.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

@Composable
fun SoundsSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState) {

    // ── Disclaimer ────────────────────────────────────────────────────────────
    Text(
        text = stringResource(R.string.pref_BeepDisclaimer),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )

    // ── Categorías de beep ────────────────────────────────────────────────────
    BeepCategory(
        model      = viewModel,
        title      = stringResource(R.string.pref_BeepNewOrder),
        summary    = stringResource(R.string.pref_BeepNewOrderSummary),
        enabledKey = Prefs.beepNewOrder.key,
        soundKey   = Prefs.beepNewOrderSound.key
    )
    BeepCategory(
        model      = viewModel,
        title      = stringResource(R.string.pref_BeepReady),
        summary    = stringResource(R.string.pref_BeepReadySummary),
        enabledKey = Prefs.beepReady.key,
        soundKey   = Prefs.beepReadySound.key
    )
    BeepCategory(
        model      = viewModel,
        title      = stringResource(R.string.pref_BeepDelivered),
        summary    = stringResource(R.string.pref_BeepDeliveredSummary),
        enabledKey = Prefs.beepDelivered.key,
        soundKey   = Prefs.beepDeliveredSound.key
    )
    BeepCategory(
        model      = viewModel,
        title      = stringResource(R.string.pref_BeepCancelled),
        summary    = stringResource(R.string.pref_BeepCancelledSummary),
        enabledKey = Prefs.beepCancelled.key,
        soundKey   = Prefs.beepCancelledSound.key
    )
    BeepCategory(
        model      = viewModel,
        title      = stringResource(R.string.pref_BeepOther),
        summary    = stringResource(R.string.pref_BeepOtherSummary),
        enabledKey = Prefs.beepOther.key,
        soundKey   = Prefs.beepOtherSound.key
    )
}

@Composable
private fun BeepCategory(
    model: SettingsViewModel,
    title: String,
    summary: String,
    enabledKey: String,
    soundKey: String
) {
    // This value is read on every recomposition and drives both the switch and the sound row's
    // enabled flag, so turning the switch off disables the picker in the same pass.
    val isEnabled = model.getBool(enabledKey)

    // Toggle activar/desactivar
    SettingsSwitchItem(
        title   = title,
        summary = summary,
        checked = isEnabled,
        onCheckedChange = remember(model, enabledKey) {
            { v -> model.setBool(enabledKey, v) }
        }
    )

    // Selector de sonido — habilitado solo si el toggle está encendido
    val currentUri   = model.getString(soundKey)
    val ringtoneName = ringtoneTitle(currentUri)
    // The remember keys include title because the lambda passes it to requestRingtone, so a
    // changed title yields a fresh handler instead of one still holding the old title.
    SettingsActionItem(
        title   = stringResource(R.string.pref_BeepSound),
        summary = ringtoneName,
        onClick = remember(model, soundKey, title) {
            { model.requestRingtone(soundKey, title) }
        },
        enabled = isEnabled
    )
}

/**
 * Convierte la URI del ringtone guardada a título legible.
 * Lee fresh en cada composición que cambie uri (es decir, cuando el usuario elige nuevo).
 * @param uri   URI guardada (puede ser vacía).
 */
@Composable
private fun ringtoneTitle(uri: String): String {
    val context      = LocalContext.current
    val defaultTitle = stringResource(R.string.pref_BeepSoundDefault)
    // This is keyed only on uri and defaultTitle, so the RingtoneManager lookup reruns when a new
    // sound is stored or the default label changes, not on every recomposition.
    return remember(uri, defaultTitle) {
        // An empty stored string means no sound has been chosen, so the localized default label is
        // returned without querying RingtoneManager.
        if (uri.isEmpty()) defaultTitle
        else {
            // A null ringtone, a null title or any exception thrown by parsing or lookup all fall
            // back to defaultTitle, so a stale or unknown URI still shows a readable summary.
            try {
                RingtoneManager.getRingtone(context, Uri.parse(uri))
                    ?.getTitle(context) ?: defaultTitle
            } catch (e: Exception) { defaultTitle }
        }
    }
}
