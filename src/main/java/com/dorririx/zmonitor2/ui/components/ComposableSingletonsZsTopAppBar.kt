/*
 * Holds three separate Composable lambdas: an empty slot, a sample ZsTopAppBar with a fixed title,
 * and a back icon.
 */
package com.dorririx.zmonitor2.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

object `ComposableSingletons$ZsTopAppBarKt` {
    // Empty content slot
    internal val `lambda$473830013`: @Composable () -> Unit = @Composable {
    }

    /**
     * Sample bar whose onNavigate is empty, so tapping navigation has no effect.
     */
    internal val `lambda$49756493`: @Composable () -> Unit = @Composable {
        ZsTopAppBar(
            title = "ZS Monitor",
            onNavigate = {}
        )
    }

    /**
     * Draws the platform's built-in revert drawable as the back icon, and contentDescription gives
     * accessibility services a label to read.
     */
    internal val `lambda$1570257166`: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(id = android.R.drawable.ic_menu_revert),
            contentDescription = "Navigate back"
        )
    }
}
