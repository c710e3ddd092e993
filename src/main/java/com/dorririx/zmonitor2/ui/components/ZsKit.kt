/*
 * Shared Compose pieces: buttons with 16sp bold text, a titled dialog card, a centro picker, a
 * list row, an error dialog and a loading spinner. Most are thin wrappers that fix sizes and
 * colours so screens look alike. They build on each other: the text button and the dialogs reuse
 * ZsPrimaryButton and ZsSecondaryButton, and the centro picker is a column of ZsListItem rows.
 * None of them remembers state of its own; every action leaves through a callback.
 */
package com.dorririx.zmonitor2.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import com.dorririx.zmonitor2.R

/**
 * The text colour comes from an equality check. Only a container equal to the theme's primary gets
 * onPrimary, so passing primary explicitly matches the default, and every other colour gets white.
 */
@Composable
fun ZsPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    content: @Composable RowScope.() -> Unit,
) {
    // Action colours (green/red/keypad) are dark, so they carry white text.
    val contentColor = if (containerColor == MaterialTheme.colorScheme.primary) MaterialTheme.colorScheme.onPrimary else Color.White
    // Disabled colours come from ButtonDefaults, since only the enabled container and content
    // colours are set.
    Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor, contentColor), content = content)
}

/**
 * Always uses the theme primary, so its text gets onPrimary.
 */
@Composable
fun ZsPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    ZsPrimaryButton(onClick, modifier, enabled) { ZsPrimaryButtonText(text) }

@Composable
fun ZsPrimaryButtonText(text: String) = Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)

@Composable
fun ZsSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OutlinedButton(onClick, modifier, enabled) { Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold) }

/**
 * Titled card with a close button; back press also calls onDismiss unless dismissOnBackPress is false.
 * Outside a Dialog window (an activity's whole screen) it sits centred on the app's background.
 */
@Composable
fun ZsDialogScaffold(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    maxWidth: Dp = Dp.Unspecified,
    dismissOnBackPress: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With dismissOnBackPress false the handler is disabled, and a back press falls through to
    // whichever handler comes next.
    BackHandler(dismissOnBackPress, onDismiss)
    // Inside a Compose Dialog the view's parent provides the dialog window, so the card gets no
    // extra layout. On a plain screen it fills the screen with the theme background, and
    // wrapContentSize centres the card.
    val screen = if (LocalView.current.parent is DialogWindowProvider) Modifier
        else Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).wrapContentSize()
    // Dp.Unspecified leaves the width uncapped; the caller's modifier is applied after the cap.
    Surface(screen.widthIn(max = maxWidth).then(modifier), shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
        Column(Modifier.padding(20.dp)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                IconButton(onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.cancel)) }
            }
            // Content runs in ColumnScope, so callers can give a child weight(1f) to fill the
            // card's remaining height.
            content()
        }
    }
}

/** centros are (codigo, name) pairs; a tap hands the codigo to onCentroSelect. */
@Composable
fun ZsCenterPickerDialog(
    title: String,
    centros: List<Pair<Int, String>>,
    onCentroSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {},
    dismissButton = { ZsSecondaryButton(stringResource(R.string.cancel), onDismiss) },
    title = { Text(title) },
    text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Dividers go only between rows, so 3 centros get dividers after the first and second.
            // A tap reports the codigo but does not close the dialog, so the caller must remove
            // it. An empty list leaves only the cancel button.
            centros.forEachIndexed { i, (codigo, nome) ->
                ZsListItem(nome, onClick = { onCentroSelect(codigo) }, showDivider = i < centros.lastIndex)
            }
        }
    },
)

/**
 * The back icon is the platform's ic_menu_revert drawable, labelled with the GoBack string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZsTopAppBar(title: String, onNavigate: () -> Unit) = TopAppBar(
    title = { Text(title) },
    navigationIcon = {
        IconButton(onNavigate) { Icon(painterResource(android.R.drawable.ic_menu_revert), stringResource(R.string.GoBack)) }
    },
)

@Composable
fun ZsListItem(title: String, subtitle: String? = null, onClick: () -> Unit, showDivider: Boolean = true) = Column {
    // A null subtitle passes null supportingContent, so the item uses its one-line layout instead
    // of an empty second line.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = subtitle?.let { { Text(it) } },
    )
    if (showDivider) HorizontalDivider()
}

/** Without dismissText only one button is shown; without onConfirm it closes like onDismiss. */
@Composable
fun ZsErrorDialog(
    title: String,
    message: String,
    confirmText: String = stringResource(R.string.ok),
    dismissText: String? = null,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit = onDismiss,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { ZsPrimaryButton(confirmText, onConfirm) },
    dismissButton = dismissText?.let { { ZsSecondaryButton(it, onDismiss) } },
    title = { Text(title) },
    text = { Text(message) },
)

/**
 * spacedBy with CenterVertically keeps the spinner and the message 16dp apart and places the pair
 * together in the middle of the screen.
 */
@Composable
fun ZsLoadingIndicator(message: String) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    CircularProgressIndicator()
    Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
