/*
 * Shows two settings rows, each opening its own selection screen: the first starts
 * SelectCentrosActivity and the second starts SelectZonasActivity. Each click handler starts the
 * activity from the composition's current context, and no result comes back to this composable.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.selectCentros.SelectCentrosActivity
import com.dorririx.zmonitor2.screens.selectCentros.SelectZonasActivity
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem

@Composable
fun ProductionSection() {
    val context = LocalContext.current

    // The click lambda is remembered and keyed on context, so recomposition keeps the same onClick
    // instance until the context changes and SettingsActionItem doesn't receive a new handler on
    // every pass.
    SettingsActionItem(
        title   = stringResource(R.string.pref_CentrosProd),
        summary = stringResource(R.string.pref_CentrosProdSummary),
        onClick = remember(context) {
            { context.startActivity(
                Intent(context, SelectCentrosActivity::class.java)
            ) }
        }
    )

    SettingsActionItem(
        title   = stringResource(R.string.pref_Zonas),
        summary = stringResource(R.string.pref_ZonasSummary),
        onClick = remember(context) {
            { context.startActivity(
                Intent(context, SelectZonasActivity::class.java)
            ) }
        }
    )
}
