/*
 * Shows one order's detail and turns taps and keys into OrderDetailAction calls on the view model.
 * The view model's ui state is collected as State, and that State object is shared with the key
 * handler, the line items and the helper effects so they can read the latest value. One-shot view
 * model events are collected into the screen callbacks and into local dialog flags. Separate
 * effects expire the delete arm, scroll to the focused line, grab focus when keyboard navigation
 * is on, and tick a clock once a second for the timer bar. The layout runs from a header and timer
 * bar to notes, select-all, the lines and two rows of buttons.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.monitor.KeyboardFocusState
import com.dorririx.zmonitor2.theme.ZsColors
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.theme.zsNumberStyle
import com.dorririx.zmonitor2.ui.components.ZsCenterPickerDialog
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsErrorDialog
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

/** Order detail: header, checkable lines and the line/order actions; service requests go to the callbacks. */
@Composable
fun ScreenOrderDetail(
    viewModel: OrderDetailViewModel = koinViewModel(),
    onBack: () -> Unit,
    onServiceReady: (OrderDetailEvent.RequestServiceReady) -> Unit,
    onServiceReadyGroup: (OrderDetailEvent.RequestServiceReadyGroup) -> Unit,
    onServiceLinesReadyGroup: (OrderDetailEvent.RequestLinesReadyGroup) -> Unit,
    onServiceDeleteGroup: (OrderDetailEvent.RequestServiceDeleteGroup) -> Unit,
    onServiceLinesReady: (OrderDetailEvent.RequestLinesReady) -> Unit,
    onServiceDelete: (OrderDetailEvent.RequestServiceDelete) -> Unit,
    onServiceRead: (OrderDetailEvent.RequestServiceFinish) -> Unit,
    onServiceTransfer: (OrderDetailEvent.RequestServiceTransfer) -> Unit,
    onServicePrint: (OrderDetailEvent.RequestServicePrint) -> Unit,
) = ZsMonitorTheme {
    // Kept as State, not just its value, because the key handler, the effects and the line items
    // are given this object and read it when they run.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    // A snapshot for this composition; the effects below use it only for their keys and
    // conditions.
    val ui = state.value
    val context = LocalContext.current
    // The message and the three flags below are set by the event collector and drive the two
    // dialogs of this screen.
    val noItemsMessage = remember { mutableStateOf("") }
    val showNoItemsDialog = remember { mutableStateOf(false) }
    val transferCenters = remember { mutableStateOf(emptyList<Pair<Int, String>>()) }
    val showTransferDialog = remember { mutableStateOf(false) }
    // Remembered per view model so the same handler instance is reused across recompositions.
    val onAction = remember(viewModel) { OrderDetailActionHandler(viewModel) }
    val keyHandler = remember(viewModel) { KeyPressHandler(state, viewModel) }
    val linesState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    // Wall clock used for the timer bar; it advances only through the loop below.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Collects events once per view model for as long as the screen stays in composition, and
    // routes each event to a callback or a dialog flag.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(
            OrderDetailEventCollector(
                onBack, context, onServiceReady, onServiceReadyGroup, onServiceLinesReadyGroup,
                onServiceDeleteGroup, onServiceLinesReady, onServiceDelete, onServiceRead,
                onServiceTransfer, onServicePrint, noItemsMessage, showNoItemsDialog,
                transferCenters, showTransferDialog,
            )
        )
    }
    // Restarts when the armed line or its arm time changes, which cancels the wait for the
    // previous arm.
    LaunchedEffect(ui.deleteArmedLine, ui.deleteArmedAtMs) { expireDeleteArmAfterDelay(viewModel, state) }
    // Scrolls the line list each time the focused line changes.
    LaunchedEffect(ui.focusedLine) { scrollToFocusedLine(linesState, state) }
    // Effects run after the composition is applied, so the focusRequester modifier below is
    // already attached when focus is requested.
    LaunchedEffect(ui.keyboardNavigation) { if (ui.keyboardNavigation) focusRequester.requestFocus() }
    // The loop ends when the screen leaves composition, because its coroutine is cancelled then.
    LaunchedEffect(Unit) {
        while (true) {
            // Every second now is updated, which recomputes the bar fraction and its colour.
            delay(1000)
            now = System.currentTimeMillis()
        }
    }

    if (showNoItemsDialog.value) {
        ZsErrorDialog(stringResource(R.string.Warning), noItemsMessage.value, onDismiss = { showNoItemsDialog.value = false })
    }
    if (showTransferDialog.value) {
        ZsCenterPickerDialog(
            title = stringResource(R.string.titleTransferir),
            centros = transferCenters.value,
            onCentroSelect = { code ->
                showTransferDialog.value = false
                onAction(OrderDetailAction.TransferToCenter(code))
            },
            onDismiss = { showTransferDialog.value = false },
        )
    }

    // Key handling is attached only in keyboard mode. focusable makes this node able to take
    // focus, and the requester placed before it targets that node.
    val keys = if (ui.keyboardNavigation) {
        Modifier.focusRequester(focusRequester).onKeyEvent(keyHandler).focusable()
    } else {
        Modifier
    }
    ZsDialogScaffold(
        title = ui.title,
        onDismiss = { onAction(OrderDetailAction.GoBack) },
        modifier = Modifier.fillMaxSize().then(keys),
    ) {
        // Header and timer bar appear only once the order is loaded.
        if (ui.isLoaded) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The table label is shown only when the state holds a type colour, which also
                // becomes its background.
                ui.typeColorInt?.let {
                    Text(
                        ui.mesaLabel,
                        Modifier.background(Color(it), MaterialTheme.shapes.small).padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text("${hhmm(ui.inicioMs)} → ${hhmm(ui.fimMs)}", style = zsNumberStyle)
                // A delivery time of zero or less is treated as unset and hidden.
                if (ui.entregaMs > 0) {
                    Text("${stringResource(R.string.capDeliverAt)} ${hhmm(ui.entregaMs)}", fontWeight = FontWeight.Bold)
                }
                // Blank parts are dropped, so if only one of name and contact is filled it appears
                // alone with no separator.
                val cliente = listOf(ui.clienteNome, ui.clienteContacto).filter { it.isNotBlank() }
                if (cliente.isNotEmpty()) {
                    Text("${stringResource(R.string.printLabelClient)} ${cliente.joinToString(" · ")}")
                }
            }
            // The bar turns red once now reaches deadlineMs and stays green before that.
            LinearProgressIndicator(
                progress = { timerBarFraction(ui.inicioMs, ui.deadlineMs, now) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                color = if (now >= ui.deadlineMs) ZsColors.actionRed else ZsColors.actionGreen,
            )
        }
        // Notes are capped at four lines so they cannot push the line list off the screen.
        if (ui.observations.isNotBlank()) {
            Text(
                ui.observations,
                Modifier.fillMaxWidth().background(ZsColors.ObservationsYellow, MaterialTheme.shapes.small).padding(8.dp),
                color = Color.Black,
                maxLines = 4,
            )
        }
        // Select-all appears only if at least one line is checkable; a tap on the row or on its
        // box both send ToggleAll.
        if (ui.lines.any { it.isCheckable }) {
            Row(Modifier.clickable { onAction(OrderDetailAction.ToggleAll) }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(ui.allChecked, { onAction(OrderDetailAction.ToggleAll) })
                Text(stringResource(R.string.SelectAllNone))
            }
        }
        val lines = ui.lines
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = linesState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Lines are keyed by their position, so an item's key changes when lines above it are
            // added or removed.
            items(lines.size, IndexedItemKey({ index, _ -> index }, lines), IndexedItemContentType(lines)) { index ->
                OrderLineItemContent(lines, viewModel, state, index)
            }
        }

        // Only the standard and take-away modes offer the lines-ready and service-ready buttons.
        val open = ui.mode == OrderDetailMode.STANDARD || ui.mode == OrderDetailMode.TAKE_AWAY
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (open) {
                // Same LinesReady action; only the label differs for take-away.
                val label = if (ui.isTakeAway) R.string.btnLineDelivered else R.string.btnLinesReady
                DetailButton(label, ZsColors.actionGreen) { onAction(OrderDetailAction.LinesReady) }
            }
            // Start, cancel and sold-out buttons each depend on their own flag in the ui state.
            if (ui.showInitButton) DetailButton(R.string.btnStartLines, ZsColors.ActionBlue) { onAction(OrderDetailAction.StartProduction) }
            if (ui.showCancelButton) DetailButton(R.string.btnCancelLines, ZsColors.actionRed) { onAction(OrderDetailAction.CancelLines) }
            if (ui.showEsgotadosButton) DetailButton(R.string.btnSoldOut, ZsColors.actionRed) { onAction(OrderDetailAction.ProductsSoldOut) }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label comes from the ui state, while the action is always ServiceReady.
            if (open) DetailButton(ui.serviceReadyLabel(), ZsColors.actionGreen) { onAction(OrderDetailAction.ServiceReady) }
            if (ui.showTransferButton) {
                // One action for both cases; take-away shows a print-summary label, other orders a
                // transfer label.
                val label = if (ui.isTakeAway) R.string.printSummary else R.string.titleTransferir
                DetailButton(label, ZsColors.ActionBlue) { onAction(OrderDetailAction.TransferOrPrint) }
            }
            // Both modes send CancelService; the label reads delete order in standard mode and
            // clear requests while the order waits for finalization.
            if (ui.mode == OrderDetailMode.STANDARD || ui.mode == OrderDetailMode.WAITING_FOR_FINALIZATION) {
                val label = if (ui.mode == OrderDetailMode.STANDARD) R.string.btnDeleteOrder else R.string.ClearRequests
                DetailButton(label, ZsColors.actionRed) { onAction(OrderDetailAction.CancelService) }
            }
            // Weighted like the detail buttons, so it shares the row width with them.
            ZsSecondaryButton(stringResource(R.string.GoBack), { onAction(OrderDetailAction.GoBack) }, Modifier.weight(1f).height(56.dp))
        }
    }
}

/**
 * Each button has weight 1f, so the buttons in a row split its width equally at a fixed 56dp
 * height.
 */
@Composable
private fun RowScope.DetailButton(textRes: Int, color: Color, onClick: () -> Unit) =
    ZsPrimaryButton(onClick, Modifier.weight(1f).height(56.dp), containerColor = color) {
        Text(stringResource(textRes), textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
    }

/**
 * A new formatter is built on each call with the default locale and the formatter's default time
 * zone.
 */
private fun hhmm(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/** One order line: check box, quantity, description with comment, status icon; focus shown as a border. */
@Composable
internal fun OrderLineRow(
    line: OrderLineUiModel,
    groupStart: String?,
    onClick: () -> Unit,
    focusState: KeyboardFocusState,
) = Column(Modifier.fillMaxWidth()) {
    // A non-null groupStart draws a group heading above this line.
    groupStart?.let {
        Text(it, Modifier.padding(top = 8.dp, bottom = 2.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
    val shape = MaterialTheme.shapes.small
    // The border shows keyboard focus, in the primary colour, or an armed delete, in red.
    val focusBorder = when (focusState) {
        KeyboardFocusState.NONE -> Modifier
        KeyboardFocusState.FOCUSED -> Modifier.border(3.dp, MaterialTheme.colorScheme.primary, shape)
        KeyboardFocusState.DELETE_ARMED -> Modifier.border(3.dp, ZsColors.actionRed, shape)
    }
    // Child lines use smaller text and are indented 24dp under their parent line.
    val size = if (line.isChild) 16.sp else 18.sp
    val fontStyle = if (line.isInfo) FontStyle.Italic else FontStyle.Normal
    // Checked lines use white text on an olive background.
    val textColor = if (line.isChecked) Color.White else Color.Unspecified
    // The indent padding comes before clip, so it stays outside the shaded shape. Background and
    // border are drawn inside the clipped shape. The final padding sits inside the clickable area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = if (line.isChild) 24.dp else 0.dp)
            .clip(shape)
            .background(if (line.isChecked) ZsColors.InfoOlive else Color.Transparent)
            .then(focusBorder)
            .clickable(enabled = line.isCheckable, onClick = onClick)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A line that cannot be checked keeps an invisible, disabled box, so quantities and
        // descriptions stay aligned across all lines.
        Checkbox(line.isChecked, { onClick() }, Modifier.alpha(if (line.isCheckable) 1f else 0f), enabled = line.isCheckable)
        // A fixed 64dp width lines up the descriptions whatever the length of the quantity.
        Text(line.quantity, Modifier.width(64.dp), textColor, size, fontStyle, style = zsNumberStyle)
        Column(Modifier.weight(1f)) {
            Text(line.description, color = textColor, fontSize = size, fontStyle = fontStyle, fontWeight = FontWeight.SemiBold)
            if (line.comment.isNotEmpty()) {
                Text(line.comment, Modifier.background(ZsColors.CommentYellow), textColor, fontStyle = FontStyle.Italic)
            }
        }
        // The status icon is optional and has no content description.
        line.statusIconRes?.let { Image(painterResource(it), null, Modifier.size(32.dp)) }
    }
}
