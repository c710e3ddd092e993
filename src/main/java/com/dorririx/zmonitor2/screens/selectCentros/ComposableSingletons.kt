/*
 * Holds one shared composable lambda for a button's row content that draws the localized ok string
 * in bold at 15 sp.
 */
package com.dorririx.zmonitor2.screens.selectCentros

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorririx.zmonitor2.R

/** Bold "OK" label used as the content of the primary button. */
object ComposableSingletons {
    /**
     * Declared once in an object, so each caller receives the same lambda instance.
     */
    internal val okButtonText: @Composable (RowScope.() -> Unit) = {
        val string = stringResource(R.string.ok)
        Text(
            string, fontSize = 15.sp, fontWeight = FontWeight.Bold
        )
    }
}
