/*
 * Draws the recover-orders screen purely from the view model's UI state, collected with lifecycle
 * awareness. A finish flag hands control to onFinish, a locked flag shows only the PIN dialog, and
 * otherwise a column holds the title, the list content and the Back button, with optional info and
 * confirm dialogs on top. List, filter, PIN and dialog actions go back to the view model as method
 * references, while Back calls onFinish directly; the composable keeps no state of its own.
 */
package com.dorririx.zmonitor2.screens.recoverOrders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.theme.ZsColors
import com.dorririx.zmonitor2.ui.components.SupervisorPinDialog
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton

/**
 * The title colour comes from ZsColors rather than from the MaterialTheme color scheme used for
 * the backgrounds.
 */
private val TitleYellow = ZsColors.titleYellow

/**
 * Recuperar Pedidos. Não tem padding inferior próprio: o bloco DOWN (Voltar) é
 * `ZsSecondaryButton` em `200.dp`.
 */
@Composable
fun ScreenRecoverOrders(
    viewModel: RecoverOrdersViewModel,
    onFinish: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the whole screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // This check runs before the lock check, so a finishing state leaves the screen even while the
    // PIN lock is up, and the early return composes nothing else.
    if (uiState.shouldFinish) {
        onFinish()
        return
    }

    // While locked, only the supervisor PIN dialog is composed, over the app's background. The list,
    // the Back button and the info and confirm dialogs stay out until locked is false.
    if (uiState.locked) {
        // This full-size background sits under the PIN dialog so that no earlier content shows
        // through behind it.
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        SupervisorPinDialog(
            onSubmit = viewModel::submitPin,
            onCancel = viewModel::cancelPin,
        )
        return
    }

    // When isTakeAway is true the delivered-orders title is used instead of the recover-orders
    // one, while the layout stays the same.
    val title = if (uiState.isTakeAway) stringResource(R.string.titleEntregues)
        else stringResource(R.string.title_activity_recuperar_pedidos)

    // Background is applied before padding, so it fills the whole screen while the content is
    // inset by 10dp; the test tag lets UI tests find the root.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(10.dp)
            .testTag("RecoverOrders_Root"),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Título · text yellow · 18sp centrado
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                color = TitleYellow,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
            // The content gets the full state plus callbacks: item clicks go to requestRecover,
            // and info clicks go to showInfo.
            RecoverOrdersContent(
                state = uiState,
                onFilter = viewModel::setFilter,
                onQuery = viewModel::setQuery,
                onItemClick = viewModel::requestRecover,
                onInfoClick = viewModel::showInfo,
            )
            // This spacer keeps an 8dp gap between the list content and the Back button.
            Spacer(modifier = Modifier.height(8.dp))
            // Voltar · 200dp · R.string.GoBack
            ZsSecondaryButton(
                text = stringResource(R.string.GoBack),
                onClick = onFinish,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(200.dp)
                    .testTag("RecoverOrders_BtnGoBack"),
            )
        }

        // ─────────────────────────────  Dialogs  ─────────────────────────────
        uiState.infoDialog?.let { spec ->
            AlertDialog(
                onDismissRequest = viewModel::dismissInfo,
                confirmButton = { ZsPrimaryButton(stringResource(R.string.ok), onClick = viewModel::dismissInfo) },
                title = { Text(spec.title) },
                text = { Text(spec.message) },
            )
        }
        // OK calls confirmRecover, while Cancel and an outside dismiss both call dismissConfirm;
        // the empty text slot leaves only the title in the body.
        uiState.confirmDialog?.let { spec ->
            AlertDialog(
                onDismissRequest = viewModel::dismissConfirm,
                confirmButton = { ZsPrimaryButton(stringResource(R.string.ok), onClick = viewModel::confirmRecover) },
                dismissButton = { ZsSecondaryButton(stringResource(R.string.cancel), onClick = viewModel::dismissConfirm) },
                title = { Text(spec.title) },
                text = {},
            )
        }
    }
}
