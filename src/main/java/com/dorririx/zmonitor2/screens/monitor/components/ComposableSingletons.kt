/*
 * Keeps ready-made composable lambdas as properties of nested objects, so each lambda is built
 * once when its object is first used and is then reused. Two of them call MonitorTopBar with the
 * same fixed arguments, and the third draws an overflow-menu icon.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.monitor.ConnectionStatus

// ─── ComposableSingletons (simulado) ─────────────────────────────────────────
// En un proyecto con Compose compilado, la clase real la genera el compilador.

object ComposableSingletons {

    object MonitorTopBarKt {

        /**
         * Passes ConnectionStatus.ONLINE, five fixed booleans, an empty list, the string "all" and
         * three empty lambdas, so any callback MonitorTopBar fires does nothing.
         */
        val topBarLambda1: @Composable () -> Unit = { //Lamda1
            MonitorTopBar(
                ConnectionStatus.ONLINE,
                false,
                false,
                true,
                true,
                true,
                emptyList(),
                "all",
                {},
                {},
                {}
            )
        }

        /**
         * Uses exactly the same arguments as topBarLambda1, so both produce the same composition.
         */
        val topBarLambda2: @Composable () -> Unit = { // Lamda2
            MonitorTopBar(
                ConnectionStatus.ONLINE,
                false,
                false,
                true,
                true,
                true,
                emptyList(),
                "all",
                {},
                {},
                {}
            )
        }

        /**
         * The composable function type is inferred from the annotated lambda rather than declared.
         */
        val topBarLambda3 = //lamda3
            @Composable {
                // The description text is looked up from resources during composition, so it
                // follows the current locale.
                Icon(
                    imageVector        = Icons.Default.MoreVert,
                    contentDescription = stringResource(R.string.action_more),
                    modifier           = Modifier.size(24.dp),
                    tint               = MaterialTheme.colorScheme.onSurface
                )
            }
    }
}
