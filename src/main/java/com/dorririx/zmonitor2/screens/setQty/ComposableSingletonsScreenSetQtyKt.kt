/*
 * Two shared composable lambdas draw bold 16sp text labels in a RowScope slot, so a button can
 * take one as its content and reuse the same lambda instance on every recomposition.
 */
package com.dorririx.zmonitor2.screens.setQty

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dorririx.zmonitor2.R

// Button contents for the quantity screen's confirm and cancel buttons
internal object ComposableSingletonsScreenSetQtyKt {
    /**
     * The label text is looked up with stringResource during composition, so it follows the locale
     * of the current configuration.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.actionCancelAddPrinter),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.actionConfirmAddPrinter),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
