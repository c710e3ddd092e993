/*
 * Shows the order monitor screen. It collects the view model's UI state, keeps polling running
 * while it is composed, and turns one-shot view-model events into local flags that decide which
 * dialogs appear (clear, restart, login, recover, message and transfer). Orders pass through the
 * type-chip filter and then, when grouping by table, are flattened into the grid's visual order.
 * The keys of that order drive MonitorKeyboardHost, and the host's indices map key outcomes back
 * to orders. MonitorContent chooses between the loading, offline, sync-error and grid views, with
 * the summary panel and demo watermark added by flags. Returning from any launched activity
 * reinitializes the view model.
 */
package com.dorririx.zmonitor2.screens.monitor

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.rememberAsyncImagePainter
import com.jakewharton.processphoenix.ProcessPhoenix
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.activity.MainActivity
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.User
import com.dorririx.zmonitor2.screens.messages.IncomingMessageDialog
import com.dorririx.zmonitor2.screens.messages.NewMessageDialog
import com.dorririx.zmonitor2.screens.monitor.components.MonitorTopBar
import com.dorririx.zmonitor2.screens.monitor.components.OrderGrid
import com.dorririx.zmonitor2.screens.monitor.components.buildTypeChips
import com.dorririx.zmonitor2.screens.monitor.components.orderTypeKey
import com.dorririx.zmonitor2.screens.monitor.components.pedidoKey
import com.dorririx.zmonitor2.screens.orderSummary.OrderSummaryViewModel
import com.dorririx.zmonitor2.screens.orderSummary.ScreenOrderSummary
import com.dorririx.zmonitor2.screens.prepSheet.PrepSheetDialog
import com.dorririx.zmonitor2.screens.recoverOrders.RecoverOrdersDialog
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.screens.suspended.SuspendedDialog
import com.dorririx.zmonitor2.ui.components.ZsCenterPickerDialog
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton
import com.dorririx.zmonitor2.util.Global
import org.koin.androidx.compose.koinViewModel
import java.io.File
import java.util.Date

@Composable
fun MonitorScreen(
    modifier: Modifier = Modifier,
    model: MonitorViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // backgrounded screen stops reading state updates.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Dialog flags owned by the screen. MonitorEventCollector sets them and each dialog's
    // callbacks clear them. Plain remember keeps them across recompositions but not across a
    // configuration change.
    val showClearDialog        = remember { mutableStateOf(false) }
    val showRestartDialog      = remember { mutableStateOf(false) }
    // Users offered by the login dialog. The dialog needs both this list to be non-empty and
    // showLoginDialog to be true, so the flag alone never opens an empty picker.
    val loginUsers             = remember { mutableStateOf<List<User>>(emptyList()) }
    val showLoginDialog        = remember { mutableStateOf(false) }
    val showRecoverDialog      = remember { mutableStateOf(false) }
    val showNewMessageDialog   = remember { mutableStateOf(false) }
    // A non-null request shows the transfer centre picker; setting it back to null hides the
    // picker.
    val transferRequest        = remember { mutableStateOf<MonitorEvent.RequestServiceTransfer?>(null) }

    // The result is ignored. Any return from settings, including a cancel, calls reinitialize so
    // changed preferences take effect.
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { model.reinitialize() }

    // Second launcher with the same reinitialize callback, handed to the event collector for
    // activities started from events.
    val activityLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { model.reinitialize() }

    // Start polling when screen is shown; stop when disposed
    DisposableEffect(Unit) {
        // Keyed on Unit, so polling starts once per entry into composition. The result of
        // StopPollingOnDispose is what DisposableEffect runs when the screen leaves composition.
        model.startPolling()
        StopPollingOnDispose(model)
    }

    // Collect one-shot side effects from the ViewModel
    LaunchedEffect(Unit) {
        // One collection for the whole composition, cancelled when the screen leaves. The
        // collector receives the state holders themselves, not their values, so it can open
        // dialogs by writing to them.
        model.events.collect(
            MonitorEventCollector(
                context, settingsLauncher, activityLauncher, loginUsers, showLoginDialog,
                showRecoverDialog, showClearDialog, showRestartDialog, showNewMessageDialog, transferRequest
            )
        )
    }

    // Clear orders confirmation
    if (showClearDialog.value) {
        // Confirm hides the dialog and then calls confirmClearOrders. Dismissing or cancelling
        // only hides it.
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            confirmButton = {
                ZsPrimaryButton(
                    text = "OK",
                    onClick = { showClearDialog.value = false; model.confirmClearOrders() },
                )
            },
            dismissButton = {
                ZsSecondaryButton(
                    text = stringResource(R.string.cancel),
                    onClick = { showClearDialog.value = false },
                )
            },
            title = { ClearDialogTitle() },
            text  = { ClearDialogText()  },
        )
    }

    // Restart App confirmation
    if (showRestartDialog.value) {
        // The flag is cleared before ProcessPhoenix.triggerRebirth restarts the process with
        // MainActivity as the launched activity.
        AlertDialog(
            onDismissRequest = { showRestartDialog.value = false },
            confirmButton = {
                ZsPrimaryButton(
                    text = stringResource(R.string.pref_restartAppBtn),
                    onClick = {
                        showRestartDialog.value = false
                        ProcessPhoenix.triggerRebirth(context, Intent(context, MainActivity::class.java))
                    },
                )
            },
            dismissButton = {
                ZsSecondaryButton(
                    text = stringResource(R.string.cancel),
                    onClick = { showRestartDialog.value = false },
                )
            },
            title = { RestartDialogTitle() },
            text  = { RestartDialogText()  },
        )
    }

    // Login dialog; opens settings on success
    if (showLoginDialog.value && loginUsers.value.isNotEmpty()) {
        // onLogin returns the validation result so LoginDialog can show its error. Only a
        // successful login closes the dialog here.
        LoginDialog(
            users = loginUsers.value,
            onLogin = { user, password ->
                val ok = model.validateLogin(user, password)
                if (ok) {
                    showLoginDialog.value = false
                    // Settings is opened through settingsLauncher, so returning from it
                    // reinitializes the view model.
                    settingsLauncher.launch(Intent(context, SettingsActivity::class.java))
                }
                ok
            },
            onDismiss = { showLoginDialog.value = false },
        )
    }

    // Recover orders dialog
    if (showRecoverDialog.value) {
        // Closes only through its onDismiss callback, which clears the flag.
        RecoverOrdersDialog(onDismiss = { showRecoverDialog.value = false })
    }

    // New message dialog
    if (showNewMessageDialog.value) {
        // Sending hides the dialog first and then dispatches SendMessage with the chosen centros
        // and text.
        NewMessageDialog(
            centros   = uiState.allCentros,
            onSend    = { centros, text ->
                showNewMessageDialog.value = false
                model.onAction(MonitorAction.SendMessage(centros, text))
            },
            onDismiss = { showNewMessageDialog.value = false },
        )
    }

    // Prep sheet dialog
    uiState.prepSheet?.let { sheet ->
        PrepSheetDialog(
            panel     = sheet,
            onDismiss = { model.onAction(MonitorAction.ClosePrepSheet) },
        )
    }

    // Suspended orders dialog
    uiState.suspended?.let { data ->
        SuspendedDialog(
            panel     = data,
            onDismiss = { model.onAction(MonitorAction.CloseSuspended) },
        )
    }

    // Incoming message dialog
    uiState.pendingMessage?.let { msg ->
        IncomingMessageDialog(
            message   = msg,
            onConfirm = { model.onAction(MonitorAction.ConfirmMessage(msg.mensagemId)) },
        )
    }

    // Transfer service dialog
    transferRequest.value?.let { req ->
        val destinations = remember(req) {
            // Destinations are every centre in Global.AllCentros except the order's own printer,
            // as (code, description) pairs with a null description shown as empty. For example,
            // centres A, B and C with the request on B give [A, C]. The list is rebuilt only when
            // the request changes.
            Global.AllCentros
                .filter { it.codigo != req.pedidoImpressora }
                .map { it.codigo to (it.descricao ?: "") }
        }
        // Picking a destination clears the request before calling transferAndPrint, so the picker
        // closes whatever the transfer does. The call passes onlyChecked false and no listener,
        // and casts the context to Activity.
        ZsCenterPickerDialog(
            title          = stringResource(R.string.titleTransferir),
            centros        = destinations,
            onCentroSelect = { destino ->
                transferRequest.value = null
                RepositoryManager.transferAndPrint(
                    context          = context as Activity,
                    impressora       = req.pedidoImpressora,
                    toImpressora     = destino,
                    pedidosext       = req.pedidosext,
                    onlyChecked      = false,
                    listener         = null,
                )
            },
            onDismiss = { transferRequest.value = null },
        )
    }

    // Order type filter state — reset when chips change so no stale selection persists
    val typeFilterKey = remember { mutableStateOf("all") }

    // The labels are read here because stringResource is composable and cannot run inside
    // remember's calculation lambda.
    val labelAll    = stringResource(R.string.filterAll)
    val labelTables = stringResource(R.string.filterTables)

    // Chips built once per order-list or display-prefs change (not on every recompose)
    val typeChips = remember(uiState.orders, uiState.displayPrefs) {
        // Rebuilt only when the orders or display prefs change. The labels are not keys of this
        // remember.
        buildTypeChips(uiState.orders, labelAll, labelTables, uiState.displayPrefs)
    }

    // Apply the chip type filter
    val filteredOrders = remember(uiState.orders, typeFilterKey.value) {
        // "all" means no filtering. Any other key keeps only the orders whose orderTypeKey equals
        // it.
        if (typeFilterKey.value == "all") uiState.orders
        else uiState.orders.filter { orderTypeKey(it) == typeFilterKey.value }
    }

    // Reset chip selection when available chips change and the current one disappeared
    LaunchedEffect(typeChips) {
        // When a refreshed chip set no longer contains the selected key, for example after the
        // last order of that type is gone, the selection falls back to "all" so the grid is not
        // left filtered by a chip that no longer exists.
        if (typeFilterKey.value != "all" && typeChips.none { it.key == typeFilterKey.value }) {
            typeFilterKey.value = "all"
        }
    }

    // Keyboard navigation controller, shared by the keyboard host and the grid.
    val keyboardCtrl = remember { MonitorKeyboardController() }
    // This one flag both shows the keyboard host and decides whether the grid receives the
    // controller.
    val keyboardNav  = uiState.keyboardNavigation

    // Orders in the grid's visual order (table groups flattened when grouping by table).
    // Keyboard outcomes index into this list.
    val displayedOrders = remember(filteredOrders, uiState.groupByOrder) {
        // The chip filter runs first. A groupByOrder of 1 flattens the table groups in order, so
        // list indices match the grid's visual order; any other value keeps the filtered order.
        if (uiState.groupByOrder == 1)
            groupOrdersByTable(filteredOrders).flatMap { it.orders }
        else filteredOrders
    }

    // Keys of the keyboard-ordered orders.
    val selKeys = remember(displayedOrders, uiState.isTakeAway) {
        // Parallel to displayedOrders: index i of both lists refers to the same order. The keys
        // depend on isTakeAway, so they are rebuilt when it changes. The outcome handler uses
        // getOrNull, so an index past the end does nothing.
        displayedOrders.map { pedidoKey(it, uiState.isTakeAway) }
    }

    // Gate inputs for the keyboard reducer.
    val gates = KeyboardGates(
        readOnly        = uiState.readOnly,
        isTakeAway      = uiState.isTakeAway,
        allowCancel     = uiState.displayPrefs.allowCancelLine,
        allowTransfer   = uiState.displayPrefs.allowTransferLine,
    )

    // Action executor for key outcomes. Uses the keyboard-ordered list so the index maps
    // to the right pedido in table-grouped mode.
    MonitorKeyboardHost(
        visible             = keyboardNav,
        ctrl                = keyboardCtrl,
        selKeys             = selKeys,
        gates               = gates,
        keyboardBindings    = uiState.keyBindings,
        onOutcome           = { outcome ->
            when (outcome) {
                is KeyOutcome.Ready -> displayedOrders.getOrNull(outcome.index)
                    ?.let { model.onAction(MonitorAction.ReadyClicked(it)) }
                is KeyOutcome.Cancel -> displayedOrders.getOrNull(outcome.index)
                    ?.let { model.onAction(MonitorAction.CancelClicked(it)) }
                is KeyOutcome.Transfer -> displayedOrders.getOrNull(outcome.index)
                    ?.let { model.onAction(MonitorAction.TransferClicked(it)) }
                is KeyOutcome.OpenDetail -> displayedOrders.getOrNull(outcome.index)
                    ?.let { model.onAction(MonitorAction.OrderClicked(it)) }
                else -> Unit
            }
        },
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Background logo
        uiState.backgroundLogoPath?.let { path ->
            Image(
                painter            = rememberAsyncImagePainter(File(path)),
                contentDescription = null,
                modifier           = Modifier.fillMaxSize(),
                contentScale       = ContentScale.Crop,
            )
        }

        // The top bar sits above a row that takes all the remaining height.
        Column(modifier = Modifier.fillMaxSize()) {
            // Selecting a chip writes typeFilterKey, which recomputes filteredOrders and
            // displayedOrders. A status tap dispatches RestartApp, and other top-bar actions go
            // straight to the view model.
            MonitorTopBar(
                connectionStatus     = uiState.connectionStatus,
                isClientScreen       = uiState.isTakeAway,
                isLocked             = uiState.readOnly,
                canClearRequests     = uiState.allowClear,
                canSelectProduction  = uiState.allowChangeCentros,
                canSendMessage       = uiState.allowSendMessages,
                chips                = typeChips,
                selectedChipKey      = typeFilterKey.value,
                onChipSelected       = { typeFilterKey.value = it },
                onStatusClick        = { model.onAction(MonitorAction.RestartApp) },
                onAction             = { model.onAction(it) },
            )

            // weight(1f) gives the row the height below the top bar. The inner box's weight takes
            // whatever width the optional 300dp summary panel leaves.
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // Passed as State so readers observe serverDate updates without recreating callers.
                    val serverDateState = rememberUpdatedState(uiState.serverDate)

                    // Receives filteredOrders, not the flattened list, with groupByOrder passed
                    // separately to the grid. The controller is passed only while keyboard
                    // navigation is on.
                    MonitorContent(
                        state        = uiState,
                        orders       = filteredOrders,
                        serverDate   = serverDateState,
                        model        = model,
                        controller   = if (keyboardNav) keyboardCtrl else null,
                        selKeys      = selKeys,
                    )

                    // Placed after the content in the same Box, so it is drawn over the grid.
                    if (uiState.isDemoMode) {
                        DemoWatermark()
                    }
                }

                if (uiState.showSummaryPanel) {
                    // Gets the unfiltered uiState.orders, so the summary ignores the chip filter.
                    SummarySidePanel(orders = uiState.orders, modifier = Modifier.width(300.dp).fillMaxHeight())
                }
            }
        }
    }
}

/**
 * Centres text at 80% of the parent's width, rotated -30 degrees and drawn in onBackground at 22%
 * alpha, so the orders underneath stay visible through it.
 */
@Composable
fun DemoWatermark() {
    Box(
        modifier         = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Rotated, translucent watermark text
        Text(
            text       = stringResource(R.string.monitorDemoWatermark),
            modifier   = Modifier
                .fillMaxWidth(0.8f)
                .rotate(-30f),
            color      = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.22f),
            fontSize   = 56.sp,
            fontWeight = FontWeight.Bold,
            textAlign  = TextAlign.Center,
            lineHeight = 60.sp,
        )
    }
}

/**
 * Chooses the view from the connection status only while state.orders is empty. Once any order is
 * loaded the grid shows whatever the status, so OFFLINE with three orders still shows them. The
 * emptiness test uses the unfiltered state.orders, so a chip filter that empties the list still
 * shows the grid.
 */
@Composable
private fun MonitorContent(
    state:      MonitorUiState,
    orders:     List<Pedido>,
    serverDate: State<Date>,
    model:      MonitorViewModel,
    controller: MonitorKeyboardController?,
    selKeys:    List<Int>,
) {
    when {
        // The branches are tested top to bottom. Each needs an empty order list, and anything else
        // falls to the grid.
        state.connectionStatus == ConnectionStatus.LOADING && state.orders.isEmpty() -> {
            Box(
                modifier         = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    Text(
                        text     = stringResource(R.string.Connecting),
                        color    = MaterialTheme.colorScheme.onBackground,
                        fontSize = 16.sp,
                    )
                }
            }
        }

        state.connectionStatus == ConnectionStatus.OFFLINE && state.orders.isEmpty() -> {
            Box(
                modifier         = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text     = stringResource(R.string.NoConnection),
                    color    = MaterialTheme.colorScheme.error,
                    fontSize = 18.sp,
                )
            }
        }

        // The sync error is shown in orange with horizontal padding so longer text wraps centred.
        state.connectionStatus == ConnectionStatus.SYNC_ERROR && state.orders.isEmpty() -> {
            Box(
                modifier         = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text      = stringResource(R.string.monitorSyncErrorMsg),
                    modifier  = Modifier.padding(horizontal = 32.dp),
                    color     = Color(0xFFFF9800),
                    fontSize  = 18.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        else -> {
            // Clicking an order first moves keyboard focus to its key within selKeys, so pointer
            // and keyboard selection agree. Without a controller the click only dispatches
            // OrderClicked.
            OrderGrid(
                orders               = orders,
                numColumns           = state.numColumns,
                serverDate           = serverDate,
                isTakeAway           = state.isTakeAway,
                readOnly             = state.readOnly,
                layoutMode           = state.layoutMode,
                groupByOrder         = state.groupByOrder,
                tableGroupActions    = state.tableGroupActions,
                displayPrefs         = state.displayPrefs,
                onOrderClick         = { pedido ->
                    controller?.focusOn(pedidoKey(pedido, state.isTakeAway), selKeys)
                    model.onAction(MonitorAction.OrderClicked(pedido))
                },
                onReadyClick         = { model.onAction(MonitorAction.ReadyClicked(it)) },
                onCancelClick        = { model.onAction(MonitorAction.CancelClicked(it)) },
                onTransferClick      = { model.onAction(MonitorAction.TransferClicked(it)) },
                onAction             = { model.onAction(it) },
                keyboardController   = controller,
            )
        }
    }
}

/**
 * Shows the order summary beside the grid, separated by a 1dp outline-coloured divider. Its
 * OrderSummaryViewModel comes from Koin.
 */
@Composable
private fun SummarySidePanel(
    orders:   List<Pedido>,
    modifier: Modifier = Modifier,
) {
    val viewModel = koinViewModel<OrderSummaryViewModel>()

    // Restarts, and so refreshes, on first composition and whenever the orders key is no longer
    // equal to the previous one.
    LaunchedEffect(orders) { viewModel.refresh() }

    Row(modifier = modifier) {
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.outlineVariant)
        )
        ScreenOrderSummary(
            viewModel         = viewModel,
            isStandalone      = false,
        )
    }
}

/**
 * The selected index, password, error and menu state are local and start fresh each time the
 * dialog enters composition. Confirm passes the selected user and password to onLogin. A false
 * result shows the invalid-login message, and closing on success is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginDialog(
    users:     List<User>,
    onLogin:   (User, String) -> Boolean,
    onDismiss: () -> Unit,
) {
    // Defaults to the first user. getOrNull covers an empty list, where the field shows empty and
    // confirm does nothing.
    var selectedIndex by remember { mutableIntStateOf(0) }
    var password      by remember { mutableStateOf("") }
    var loginError    by remember { mutableStateOf<String?>(null) }
    var expanded      by remember { mutableStateOf(false) }

    // Read during composition because the onClick lambda that uses it is not composable.
    val loginInvalid = stringResource(R.string.emploginivalid)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ZsPrimaryButton(
                text    = stringResource(R.string.emploginok),
                onClick = {
                    users.getOrNull(selectedIndex)?.let { user ->
                        val ok = onLogin(user, password)
                        // Only failure sets an error. On success the caller removes the dialog.
                        if (!ok) loginError = loginInvalid
                    }
                },
            )
        },
        dismissButton = {
            ZsSecondaryButton(text = stringResource(R.string.cancel), onClick = onDismiss)
        },
        title = { LoginDialogTitle() },
        text  = {
            Column {
                Text(stringResource(R.string.capEmpregado))
                Spacer(Modifier.height(4.dp))
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = it },
                ) {
                    // A read-only anchor showing the selected user's nome or empty. The
                    // PrimaryNotEditable anchor lets a tap on the field toggle the menu.
                    OutlinedTextField(
                        value               = users.getOrNull(selectedIndex)?.nome ?: "",
                        onValueChange       = {},
                        readOnly            = true,
                        modifier            = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                        trailingIcon        = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                    )
                    // A member of ExposedDropdownMenuBox's scope, so it opens and closes together
                    // with the anchor's expanded state.
                    ExposedDropdownMenu(
                        expanded          = expanded,
                        onDismissRequest  = { expanded = false },
                    ) {
                        // Choosing a user stores its index and closes the menu.
                        users.forEachIndexed { index, user ->
                            DropdownMenuItem(
                                text    = { Text(user.nome ?: "") },
                                onClick = { selectedIndex = index; expanded = false },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.capPassword))
                Spacer(Modifier.height(4.dp))
                // Typing clears the error, so the message disappears as soon as the password is
                // edited. supportingText is set only while an error exists.
                OutlinedTextField(
                    value               = password,
                    onValueChange       = { password = it; loginError = null },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine          = true,
                    isError             = loginError != null,
                    supportingText      = loginError?.let { { Text(it, color = MaterialTheme.colorScheme.error) } },
                    modifier            = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/**
 * Composable title and body texts for the clear, restart and login dialogs.
 */
@Composable private fun ClearDialogTitle() = Text(stringResource(R.string.ClearRequests))
@Composable private fun ClearDialogText() = Text(stringResource(R.string.ClearRequestsConfirm))
@Composable private fun RestartDialogTitle() = Text(stringResource(R.string.pref_restartAppTitle))
@Composable private fun RestartDialogText() = Text(stringResource(R.string.pref_restartAppMsg))
@Composable private fun LoginDialogTitle() = Text(stringResource(R.string.emplogintitle))
