/*
 * Stacks two sample ZsListItem rows in a Column, with sample titles and subtitles and empty click
 * handlers.
 */
package com.dorririx.zmonitor2.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

object `ComposableSingletons$ZsListItemKt` {
    internal val `lambda$226597277`: @Composable () -> Unit = @Composable {
        Column {
            ZsListItem(
                title = "Printer 1",
                subtitle = "192.168.1.100:9100",
                onClick = {}
            )

            // This last row sets showDivider to false so no divider follows the final entry, while
            // the first row keeps the default.
            ZsListItem(
                title = "Printer 2",
                subtitle = "USB",
                onClick = {},
                showDivider = false
            )
        }
    }
}
