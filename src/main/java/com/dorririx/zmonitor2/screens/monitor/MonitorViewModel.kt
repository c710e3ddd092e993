/*
 * Drives the order-monitor screen. It loads settings from SharedPreferences into Global and a
 * MonitorUiState, then runs a coroutine loop that syncs orders from an IRepository about once a
 * second and checks for pending internal messages every third tick. startPolling runs initialize
 * before the first pollOnce; initialize swaps the repository and clears initialized, so the next
 * tick reconnects and reloads centros and zonas before any order is fetched. State leaves through
 * uiState, which the screen renders, and through events, a one-shot stream of navigation, dialog,
 * toast and service requests that other code carries out. Besides its own fields, the class reads
 * and writes shared state in Global, such as the displayed order list and the selected centros and
 * zonas.
 */
package com.dorririx.zmonitor2.screens.monitor

import android.content.Context
import android.content.SharedPreferences
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.config.isVisible
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.db.OrderActions
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TopCurCentros
import com.dorririx.zmonitor2.model.TopCurZonas
import com.dorririx.zmonitor2.model.User
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.printer.ReceiptPrinting
import com.dorririx.zmonitor2.screens.monitor.components.pedidoKey
import com.dorririx.zmonitor2.util.ActionGate
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.KeyBindings
import com.dorririx.zmonitor2.util.TerminalId
import com.dorririx.zmonitor2.util.Utils
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor parameters are the seams of the class. dispatcher runs the repository work.
 * repositoryProvider builds the repository, and by default it destroys and recreates the factory
 * singleton on each initialize. soundPlayer is called before every ringtone. isOnline gates every
 * poll tick, and clock feeds the double-tap window.
 */
class MonitorViewModel(
    internal val applicationContext: Context,
    internal val preferences: SharedPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val repositoryProvider: (Context) -> IRepository = { ctx ->
        RepositoryFactory.destroy()
        RepositoryFactory.getInstance(ctx)
    },
    private val soundPlayer: (String) -> Unit = { },
    private val isOnline: (Context) -> Boolean = { Utils.isOnline(it) },
    // Time source for the double-action window. Tests inject a controllable
    // clock so the window can be exercised without real delays.
    private val clock: () -> Long = { android.os.SystemClock.elapsedRealtime() }
) : ViewModel() {

    companion object {
        private const val TAG = "MonitorViewModel"
        /**
         * This is a pause after each loop iteration, not a fixed period, so ticks are this delay
         * plus whatever pollOnce and pollMessages take.
         */
        private const val POLL_INTERVAL_MS = 1000L
        // Mensagens internas são verificadas a cada N ciclos de poll (≈ a cada 3 s).
        private const val MESSAGE_POLL_EVERY_TICKS = 3
    }

    // ── State ──

    internal val _uiState = MutableStateFlow(MonitorUiState())
    // This is the single source of what the screen shows. Every change goes through update, which
    // retries atomically, so writers in the poll coroutine and in action handlers do not overwrite
    // each other's fields.
    val uiState: StateFlow<MonitorUiState> = _uiState.asStateFlow()

    // With no replay, an event emitted while nobody collects is dropped. The ten extra slots let
    // tryEmit succeed without suspending while a collector is slow; once they are full, tryEmit
    // returns false and the event is lost.
    internal val _events = MutableSharedFlow<MonitorEvent>(extraBufferCapacity = 10)
    val events: SharedFlow<MonitorEvent> = _events.asSharedFlow()

    // ── Private state ──

    /**
     * Double-action window for the cards/grid: repeated taps on the same card
     * or line within the window are ignored (see [firstTapOn]).
     */
    private val actionGate = ActionGate(clock)

    // Separate types keep a card key and a line id with the same number from counting as the same
    // target in the gate. Data-class equality makes repeated taps on one card match.
    private data class CardTarget(val key: Int)
    private data class LineTarget(val id: Int)

    // The key is pedidoKey of the order under the current take-away flag, so a second tap on a
    // card with the same key inside the window returns false.
    private fun firstTapOn(pedido: Pedido): Boolean =
        actionGate.tryAcquire(CardTarget(pedidoKey(pedido, _uiState.value.isTakeAway)))

    // Lines are gated by their id alone, independently of card targets.
    private fun firstTapOn(ext: Pedidoext): Boolean =
        actionGate.tryAcquire(LineTarget(ext.id))

    // This is null until initialize runs. Methods that need it either return early, use a safe
    // call or pass it on as nullable.
    internal var db: IRepository? = null
    // It is kept so that a later startPolling can cancel and wait for the previous loop before
    // starting a new one.
    private var pollJob: Job? = null
    // This is the loop condition of the poll coroutine. startPolling uses it to refuse a second
    // loop; stopPolling and onCleared clear it.
    private var isPollingActive = false

    /**
     * True while [initialize] is swapping the repository; [pollOnce] skips its
     * tick in the meantime.
     */
    @Volatile
    private var reinitializing = false
    // It stays false until pollOnce completes the first-contact branch (connect plus loading
    // centros and zonas). pollMessages does nothing while it is false. initialize resets it so
    // that the next tick goes through first contact again.
    private var initialized = false
    // pollOnce updates it on each device-connectivity check and connect attempt. pollMessages and
    // openNewMessage rely on it rather than on the status shown in the UI.
    private var serverReachable = false
    // It only counts ticks where the repository exists and initialized is true, because
    // pollMessages returns before incrementing otherwise.
    private var messageTicks = 0
    // It survives reinitialize, so returning from settings does not open the client screen a
    // second time.
    private var hasAutoLaunchedClientScreen = false

    // Snapshot of orders on the previous sync, used to classify the changes
    // for sound routing.
    private var lastSnapshot: MonitorSnapshot? = null
    // Emit ready requests for completed take-away orders.
    private var enableAutoPrint = false

    // Adapter registered in Global.adapter as the bridge to this ViewModel.
    private val bridgeAdapter = MonitorViewModelBridgeAdapter()
    // initialize sets it when this is not the first run. pollOnce clears it at the end of the
    // first tick that fetches changed orders, whether or not a sound would have played.
    private var skipNextNotificationSound = false

    // Modo de ligação lido na iteração anterior de initialize(); null até à
    // primeira (arranque frio).
    private var modoDosPedidos: String? = null

    // Sound-routing prefs: which events fire a notification at all, and which
    // ringtone they play. Loaded once in loadSettings() so the poll loop never
    // reads `preferences` for them.
    private var beepEnabled: Map<MonitorChangeKind, Boolean> = emptyMap()
    private var beepSounds: Map<MonitorChangeKind, String> = emptyMap()

    // ── Public API ──

    fun startPolling() {
        // Calls made while a loop is already running are ignored.
        if (isPollingActive) return
        isPollingActive = true
        // The old job is captured before it is replaced, so the new coroutine can cancel and join
        // it. This keeps two loops from running at once after a stop and a quick restart.
        val previousJob = pollJob
        pollJob = viewModelScope.launch {
            previousJob?.cancelAndJoin()
            // It runs inside the new coroutine, so settings and the repository are in place before
            // the first tick.
            initialize()
            while (isPollingActive) {
                try {
                    // The two calls are wrapped separately, so an exception in the order sync does
                    // not skip the message check, and neither exception ends the loop.
                    pollOnce()
                } catch (e: Exception) {
                    Log.e(TAG, "Poll error", e)
                }
                // Mensagens internas: sondagem independente do resultado do
                // poll principal.
                try {
                    pollMessages()
                } catch (e: Exception) {
                    Log.e(TAG, "Message poll error", e)
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stopPolling() {
        // This only clears the flag and cancels the job; the UI state is left as it is. A later
        // startPolling runs initialize again, which rebuilds the repository.
        isPollingActive = false
        pollJob?.cancel()
    }

    fun onAction(action: MonitorAction) {
        // Ready, cancel, line-timer and start-production go through firstTapOn, so a second tap on
        // the same card or line inside the gate window is dropped. Transfer, quantity and the
        // panel actions are not gated.
        when (action) {
            // Read-only entry points: not in double-tap scope, never gated.
            is MonitorAction.OrderClicked -> navigateToOrderDetail(action.pedido)
            is MonitorAction.ReadyClicked -> if (firstTapOn(action.pedido)) markOrderReady(action.pedido)
            is MonitorAction.CancelClicked -> if (firstTapOn(action.pedido)) cancelOrder(action.pedido)
            is MonitorAction.TransferClicked -> transferOrder(action.pedido)
            is MonitorAction.LineTimerClicked -> if (firstTapOn(action.ext)) markLineReady(action.ext, action.allExts)
            is MonitorAction.StartProductionClicked -> if (firstTapOn(action.ext)) startProduction(action.ext)
            is MonitorAction.QtyClicked -> _events.tryEmit(MonitorEvent.NavigateToSetQty(action.ext.idCons))
            is MonitorAction.PrepSheetClicked -> openPrepSheet(action.ext)
            is MonitorAction.ClosePrepSheet -> _uiState.update { it.copy(prepSheet = null) }
            is MonitorAction.SuspendedClicked -> openSuspended(action.pedido, action.ext)
            is MonitorAction.CloseSuspended -> _uiState.update { it.copy(suspended = null) }
            is MonitorAction.ToggleSummaryPanel -> toggleSummaryPanel()
            is MonitorAction.ClearOrders -> _events.tryEmit(MonitorEvent.ShowClearConfirmation)
            is MonitorAction.RestartApp -> _events.tryEmit(MonitorEvent.ShowRestartConfirmation)
            is MonitorAction.OpenSettings -> openSettings()
            is MonitorAction.OpenSelectCentros -> {
                // Choosing centros needs the server, so only the OFFLINE status is refused with a
                // toast; LOADING and SYNC_ERROR still navigate.
                if (_uiState.value.connectionStatus != ConnectionStatus.OFFLINE) {
                    _events.tryEmit(MonitorEvent.NavigateToSelectCentros)
                } else {
                    _events.tryEmit(
                        MonitorEvent.ShowToast(
                            applicationContext.getString(R.string.ErrorSelectCentrosOffline)
                        )
                    )
                }
            }
            is MonitorAction.OpenDesbloquear -> openDesbloquear()
            is MonitorAction.OpenRecuperar -> _events.tryEmit(MonitorEvent.ShowRecoverDialog)
            is MonitorAction.OpenClientMonitor -> _events.tryEmit(MonitorEvent.NavigateToClientMonitor)
            is MonitorAction.OpenSummary -> openSummary()
            is MonitorAction.OpenNewMessage -> openNewMessage()
            is MonitorAction.SendMessage -> sendMessage(action.centros, action.texto)
            is MonitorAction.ConfirmMessage -> confirmMessage(action.mensagemId)
        }
    }

    // Reloads settings, installs the bridge adapter in Global and replaces the repository off the
    // main thread. It then decides whether the order grid and the first notification sound must be
    // reset because the connection mode changed.
    suspend fun initialize() {
        loadSettings()
        Global.adapter = bridgeAdapter
        Global.log("mensagens", "terminal=${TerminalId.get(preferences)}")
        // The flag is raised before the swap and lowered in finally. A pollOnce running
        // concurrently, such as the loop while reinitialize runs, then skips its tick instead of
        // using a half-built repository, and an exception from the provider still unblocks
        // polling.
        reinitializing = true
        try {
            withContext(dispatcher) {
                db = repositoryProvider(applicationContext)
                db?.forceReload()
            }
        } finally {
            reinitializing = false
        }
        // This forces the next pollOnce through first contact with the new repository.
        initialized = false
        val modoAtual = preferences.get(Prefs.connectionMode)
        // Já houve uma iteração anterior (regresso das definições).
        val regresso = modoDosPedidos != null
        // Um modo diferente do da iteração anterior: a grelha pertence ao modo
        // antigo e é esvaziada.
        val modoRenovado = regresso && modoDosPedidos != modoAtual
        // Example: the first run stores mode "0". If settings change it to "1", both regresso and
        // modoRenovado are true, so Global.pedidos and the grid are emptied. If the mode stays
        // "0", the old orders stay visible until the next sync.
        if (modoRenovado) {
            Global.pedidos = CopyOnWriteArrayList()
            _uiState.update { it.copy(orders = emptyList()) }
        }
        modoDosPedidos = modoAtual
        // Após o regresso das definições a primeira leitura não toca aviso
        // sonoro; em arranque frio toca.
        skipNextNotificationSound = regresso
        // LOADING holds until pollOnce sets ONLINE, OFFLINE or SYNC_ERROR.
        _uiState.update { it.copy(connectionStatus = ConnectionStatus.LOADING) }

        // Auto-launch the client screen only once per ViewModel.
        if (preferences.get(Prefs.launchClientScreen) && Global.isTakeAway && !hasAutoLaunchedClientScreen) {
            hasAutoLaunchedClientScreen = true
            _events.tryEmit(MonitorEvent.NavigateToClientMonitor)
        }
    }

    // Copies settings into Global fields and into the UI state. MonitorSettings.fromGlobal later
    // reads those Global fields for filtering and sorting, so this must run before the first order
    // sync. It also caches the sound maps.
    private fun loadSettings() {
        Global.isTakeAway = preferences.get(Prefs.takeAway)
        Global.printersInTakeAway = preferences.get(Prefs.takeAwayCentrosEnable)
        Global.allowRecover = preferences.get(Prefs.allowRecover)
        Global.ReadOnly = preferences.get(Prefs.readOnly)
        Global.ShowUntilSetAllReady = preferences.get(Prefs.showUntilSetAllReady)
        Global.FinishInfoOrderLines = preferences.get(Prefs.finishInfoOrderLines)
        Global.ShowCancelledUntilDismissed = preferences.get(Prefs.showCancelledUntilDismissed)
        Global.ShowOnlyToday = preferences.get(Prefs.showOnlyToday)
        Global.ShowDeliveryOnTop = preferences.get(Prefs.showDeliveryOnTop)
        Global.ShowInfoOnBottom = preferences.get(Prefs.showInfoOnBottom)
        Global.UseSubcontas = preferences.get(Prefs.useSubcontas)
        Global.OrderNumberDigits = preferences.get(Prefs.numDigitsOrder)
        Global.OrderNumberDigitsDigitalSign = preferences.get(Prefs.orderNumberDigitsDigitalSign)
        Global.SortOrder = preferences.get(Prefs.sortOrder)
        Global.SortOrderLines = preferences.get(Prefs.sortOrderLines)
        Global.GroupByOrder = preferences.get(Prefs.groupBy)
        Global.agruparqtd = preferences.get(Prefs.groupQty)
        Global.agruparqtdExcetoPeso = preferences.get(Prefs.groupQtyExceptWeighed)
        enableAutoPrint = preferences.get(Prefs.enableAutoPrint)
        // A kind with no entry in this map counts as enabled in pollOnce, because the check there
        // is "!= false".
        beepEnabled = mapOf(
            MonitorChangeKind.NEW to preferences.get(Prefs.beepNewOrder),
            MonitorChangeKind.READY to preferences.get(Prefs.beepReady),
            MonitorChangeKind.DELIVERED to preferences.get(Prefs.beepDelivered),
            MonitorChangeKind.CANCELLED to preferences.get(Prefs.beepCancelled),
            MonitorChangeKind.OTHER to preferences.get(Prefs.beepOther)
        )
        // An empty string here means the default notification ringtone in playNotificationSound.
        beepSounds = mapOf(
            MonitorChangeKind.NEW to preferences.get(Prefs.beepNewOrderSound),
            MonitorChangeKind.READY to preferences.get(Prefs.beepReadySound),
            MonitorChangeKind.DELIVERED to preferences.get(Prefs.beepDeliveredSound),
            MonitorChangeKind.CANCELLED to preferences.get(Prefs.beepCancelledSound),
            MonitorChangeKind.OTHER to preferences.get(Prefs.beepOtherSound)
        )

        val numCols = preferences.get(Prefs.numCols)
        val allowClear = preferences.get(Prefs.allowClear)
        val allowChangeCentros = preferences.get(Prefs.allowChangeCentros)
        val allowSendMessages = preferences.get(Prefs.allowSendMessages)

        // A blank path becomes null, and a path to a file that does not exist at load time is
        // dropped as well.
        val backgroundLogoRaw = preferences.get(Prefs.backgroundLogo).trim().ifEmpty { null }
        val backgroundLogo = backgroundLogoRaw?.takeIf { File(it).exists() }
        val tableGroupActions = preferences.get(Prefs.tableGroupActions)
        val sortOrder = Global.SortOrder
        val showSummaryPanel = preferences.get(Prefs.showSummaryPanel)
        val isSummaryPanelVisible = preferences.get(Prefs.isSummaryPanelVisible)
        // The panel shows only when the feature is on and the user has not hidden it.
        // toggleSummaryPanel persists the second flag.
        val showSummaryPanelEffective = showSummaryPanel && isSummaryPanelVisible
        val pedOrder = preferences.get(Prefs.pedOrder)
        // Any value other than 1 or 2 falls back to the fixed grid.
        val gridLayoutMode = when (pedOrder) {
            1 -> GridLayoutMode.VERTICAL_FLOW
            2 -> GridLayoutMode.STAGGERED_GRID
            else -> GridLayoutMode.FIXED_GRID
        }

        val displayPrefs = loadDisplayPreferences()
        val keyboardNavigation = preferences.get(Prefs.keyboardNavigation)
        val keyBindings = KeyBindings.load(preferences)
        _uiState.update {
            it.copy(
                isTakeAway = Global.isTakeAway,
                readOnly = Global.ReadOnly,
                isDemoMode = preferences.get(Prefs.connectionMode) == "1",
                backgroundLogoPath = backgroundLogo,
                numColumns = numCols,
                allowRecover = Global.allowRecover,
                allowChangeCentros = allowChangeCentros,
                allowClear = allowClear,
                allowSendMessages = allowSendMessages,
                layoutMode = gridLayoutMode,
                displayPrefs = displayPrefs,
                groupByOrder = Global.GroupByOrder,
                tableGroupActions = tableGroupActions,
                sortOrder = sortOrder,
                showSummaryPanel = showSummaryPanelEffective,
                keyboardNavigation = keyboardNavigation,
                keyBindings = keyBindings
            )
        }
    }

    // Most show flags come from isVisible on the same size preferences that are also passed as
    // sizes; the rest are plain boolean preferences. The line timer is forced off while quantities
    // are grouped, and the line-init control is forced off in take-away mode. Both depend on
    // Global values that loadSettings sets just before this call.
    private fun loadDisplayPreferences(): DisplayPreferences {
        val prefs = preferences
        return DisplayPreferences(
            showOptions = prefs.get(Prefs.showPedidoOptions),
            showDetails = prefs.isVisible(Prefs.sizePedLine),
            showParent = prefs.isVisible(Prefs.sizePedParent),
            showTimer = prefs.isVisible(Prefs.sizeTimer),
            showTable = prefs.isVisible(Prefs.sizeTableNum),
            showTableName = prefs.get(Prefs.showTableName),
            showNumPed = prefs.isVisible(Prefs.sizePedNum),
            showDeliver = prefs.isVisible(Prefs.sizeDeliver),
            showEmp = prefs.isVisible(Prefs.sizeEmpregado),
            showPessoasMesa = prefs.isVisible(Prefs.sizePedPessoasMesa),
            showClientName = prefs.isVisible(Prefs.sizeClientName),
            showClientContact = prefs.isVisible(Prefs.sizeClientContact),
            showDeliveryAddress = prefs.isVisible(Prefs.sizeDeliveryAddress),
            showDeliveryCity = prefs.isVisible(Prefs.sizeDeliveryCity),
            showOrderNum = prefs.isVisible(Prefs.sizeOrderNumber),
            showZona = prefs.isVisible(Prefs.sizePedZona),
            showObs = prefs.isVisible(Prefs.sizePedObs),
            showSubconta = prefs.get(Prefs.useSubcontas),
            lineTimer = prefs.get(Prefs.lineTimer) && !Global.agruparqtd,
            showLineInit = prefs.get(Prefs.initLine) && !Global.isTakeAway,
            showSuspended = prefs.get(Prefs.showSuspended),
            hideSingleQty = prefs.get(Prefs.hideQtyIfOnlyOne),
            showPrepSheet = prefs.get(Prefs.showPrepSheet),
            showCentrosCount = prefs.get(Prefs.showCentrosCount),
            enableDeliverWithoutReady = prefs.get(Prefs.enableDeliverWithoutReady),
            allowCancelLine = prefs.get(Prefs.allowCancelLine),
            allowTransferLine = prefs.get(Prefs.allowTransferLine),
            sizePedLine = prefs.get(Prefs.sizePedLine),
            sizePedParent = prefs.get(Prefs.sizePedParent),
            sizePedNum = prefs.get(Prefs.sizePedNum),
            sizeTimer = prefs.get(Prefs.sizeTimer),
            sizeTableNum = prefs.get(Prefs.sizeTableNum),
            sizeDeliver = prefs.get(Prefs.sizeDeliver),
            sizeEmp = prefs.get(Prefs.sizeEmpregado),
            sizePessoasMesa = prefs.get(Prefs.sizePedPessoasMesa),
            sizeZona = prefs.get(Prefs.sizePedZona),
            sizeClientName = prefs.get(Prefs.sizeClientName),
            sizeClientContact = prefs.get(Prefs.sizeClientContact),
            sizeDeliveryAddress = prefs.get(Prefs.sizeDeliveryAddress),
            sizeDeliveryCity = prefs.get(Prefs.sizeDeliveryCity),
            sizeOrderNumber = prefs.get(Prefs.sizeOrderNumber),
            sizePedObs = prefs.get(Prefs.sizePedObs),
            cardTextColor = prefs.get(Prefs.cardTextColor),
            cardTextSecondaryColor = prefs.get(Prefs.cardTextSecondaryColor),
            cardTextCommentColor = prefs.get(Prefs.cardTextCommentColor),
            orderZSROIColor = prefs.get(Prefs.orderZSROIColor),
            orderZSROIDineInColor = prefs.get(Prefs.orderZSROIDineInColor),
            orderZSROITakeOutColor = prefs.get(Prefs.orderZSROITakeOutColor),
            orderTakeawayColor = prefs.get(Prefs.orderTakeawayColor),
            orderDeliveryColor = prefs.get(Prefs.orderDeliveryColor),
            orderDineInColor = prefs.get(Prefs.orderDineInColor),
            animateNewOrdersDelay = prefs.get(Prefs.animateNewOrdersDelay),
            agruparQtd = Global.agruparqtd
        )
    }

    // ── Polling ──

    internal suspend fun pollLoop() {
        // Same body as the loop in startPolling, but this one neither sets isPollingActive nor
        // calls initialize. It runs only if the flag is already true.
        while (isPollingActive) {
            try {
                pollOnce()
            } catch (e: Exception) {
                Log.e(TAG, "Poll error", e)
            }
            // Mensagens internas: sondagem leve, throttled e independente do
            // resultado do poll principal (ver `pollMessages`).
            try {
                pollMessages()
            } catch (e: Exception) {
                Log.e(TAG, "Message poll error", e)
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    /**
     * Sondagem leve de mensagens internas pendentes para este terminal/centros.
     * Throttled a cada [MESSAGE_POLL_EVERY_TICKS] ciclos, sem reprocessar a grelha
     * de pedidos. Só verifica se estamos ligados, se o primeiro poll já correu e
     * se não há já uma mensagem à espera na faixa. Uma mensagem por vez.
     */
    private suspend fun pollMessages() {
        // Returns before counting ticks while there is no repository or first contact has not
        // finished.
        val repository = db ?: return
        if (!initialized) return
        // Worked timing: ticks run about one second apart, so with MESSAGE_POLL_EVERY_TICKS = 3
        // the query runs on the 3rd, 6th and 9th counted tick. Offline ticks still advance the
        // counter and then return below.
        messageTicks++
        if (messageTicks % MESSAGE_POLL_EVERY_TICKS != 0) return
        if (!serverReachable) return
        // No query runs while a message is on screen. confirmMessage clears this field before
        // fetching the next one.
        if (_uiState.value.pendingMessage != null) return

        withContext(dispatcher) {
            val centros = messageCentros()
            // With no centros known, there is nothing to ask the server for.
            if (centros.isEmpty()) return@withContext
            // O terminal atual é enviado com o pedido; só a primeira pendente é mostrada.
            val msg = repository.getPendingMessages(centros, TerminalId.get(preferences))
                .firstOrNull() ?: return@withContext
            // Only one message is held here; any others are not read until this one is confirmed.
            _uiState.update { it.copy(pendingMessage = msg) }
            playNotificationSound()
        }
    }

    /**
     * Grupo de centros para consultar as mensagens pendentes: os selecionados
     * (`Global.SelectedCentros`), com fallback para o conjunto total de centros.
     */
    private fun messageCentros(): List<Int> {
        // Example: selected centros with codes 2 and 5 give [2, 5]. With none selected, every code
        // in AllCentros is used, and if both lists are empty the result is empty.
        val selecionados = Global.SelectedCentros.map { it.codigo }
        if (selecionados.isNotEmpty()) return selecionados
        return Global.AllCentros.map { it.codigo }
    }

    /** Botão "Mensagem": abre o diálogo de nova mensagem. Só com o servidor acessível. */
    private fun openNewMessage() {
        // Reachability is checked first, then that at least one centro exists as a recipient; only
        // then is the dialog requested.
        if (!serverReachable) {
            _events.tryEmit(
                MonitorEvent.ShowToast(applicationContext.getString(R.string.messageErrorOffline))
            )
            return
        }
        if (Global.AllCentros.isEmpty()) {
            _events.tryEmit(
                MonitorEvent.ShowToast(applicationContext.getString(R.string.NoSelectedCentros))
            )
            return
        }
        _events.tryEmit(MonitorEvent.ShowNewMessageDialog)
    }

    /** Envia a mensagem aos centros escolhidos, num contexto de IO. */
    private fun sendMessage(centros: List<Int>, texto: String) {
        // The repository is captured at call time, so a reinitialize during the send does not
        // change which repository sends.
        val repository = db ?: return
        viewModelScope.launch(dispatcher) {
            // Delegates to the four-argument sendMessage; its Boolean result alone decides whether
            // the dialog is dismissed.
            val ok = sendMessage(repository, centros, texto, this@MonitorViewModel)
            if (ok) {
                // Enviada com sucesso: fecha o diálogo.
                _events.tryEmit(MonitorEvent.DismissMessageDialog)
            }
            // Em erro: o diálogo permanece aberto.
        }
    }

    /** Painel lateral de preparação (Produção): carrega a ficha do código. */
    private fun openPrepSheet(ext: Pedidoext) {
        // With no repository, no panel opens at all.
        val repository = db ?: return
        val codigo = ext.codigo
        val title = ext.descricao?.trim().orEmpty()
        // The panel opens at once with code and product name, and the launched loader fills in the
        // rest.
        _uiState.update {
            it.copy(prepSheet = PrepSheetPanel(codigo = codigo, produto = title))
        }
        // Atualiza só se o painel for o mesmo (não é reaberto entretanto).
        viewModelScope.launch(dispatcher) { openPrepSheet(repository, codigo, this@MonitorViewModel) }
    }

    /** Painel lateral de pedidos suspensos: carrega a mesa/lugar da linha. */
    private fun openSuspended(pedido: Pedido, ext: Pedidoext) {
        val showSubconta = _uiState.value.displayPrefs.showSubconta
        // The table name is passed only when the display setting asks for it; otherwise an empty
        // name goes to mesaLabel.
        val displayStr = Utils.mesaLabel(
            pedido,
            " ",
            if (_uiState.value.displayPrefs.showTableName) pedido.nomeMesa else "",
            showSubconta
        )
        // The centro name is only looked up outside take-away mode, and a blank name becomes null.
        val centroLabel =
            if (!_uiState.value.isTakeAway) {
                Global.getCentroNome(ext.impressora).trim().ifEmpty { null }
            } else {
                null
            }

        // These values are copied into locals, so the launched loader and the panel state refer to
        // the same mesa, lugar and centro.
        val mesa = ext.mesa
        val lugar = ext.lugar
        val printId = ext.impressora

        _uiState.update {
            it.copy(
                suspended = SuspendedPanel(
                    mesa = mesa,
                    lugar = lugar,
                    centro = printId,
                    mesaLabel = displayStr,
                    centroNome = centroLabel
                )
            )
        }

        val repository = db
        // Só publica se o painel continuar aberto no MESMO alvo — fechar e
        // abrir noutra linha enquanto o servidor responde deita o resultado
        // antigo (mesmo padrão do painel de preparação).
        viewModelScope.launch(dispatcher) { openSuspended(repository, mesa, lugar, printId, this@MonitorViewModel) }
    }

    /** Remetente das mensagens: as descrições dos centros selecionados, ou null se não houver. */
    fun messageOrigin(): String? =
        Global.SelectedCentros
            .mapNotNull { it.descricao?.trim()?.takeIf { d -> d.isNotEmpty() } }
            .joinToString(", ")
            .ifEmpty { null }

    /** Confirma a mensagem atualmente apresentada (marca lida no servidor). */
    private fun confirmMessage(mensagemId: String) {
        val repository = db ?: return
        // Clearing the message first hides the banner at once and removes the guard that blocks
        // pollMessages.
        _uiState.update { it.copy(pendingMessage = null) }
        viewModelScope.launch(dispatcher) {
            // Confirmation completes before the lookup, so the next query runs only after the
            // server has been told about this message.
            confirmMessage(repository, mensagemId, this@MonitorViewModel)
            // Mostrar já a próxima pendente, sem esperar o próximo ciclo de sondagem.
            val centros = messageCentros()
            // As in pollMessages, no centros means no lookup.
            if (centros.isEmpty()) return@launch
            repository.getPendingMessages(centros, TerminalId.get(preferences)).firstOrNull()?.let { msg ->
                _uiState.update { it.copy(pendingMessage = msg) }
                playNotificationSound()
            }
        }
    }

    // One sync tick, in a fixed order. First the reinitializing and repository checks, then device
    // connectivity, then a server connect on every tick. Only a tick with repository changes
    // fetches, filters, colours and publishes orders, plays at most one sound and replaces
    // Global.pedidos.
    private suspend fun pollOnce() {
        // Hold off while initialize() is mid db/settings swap — see `reinitializing`.
        if (reinitializing) return

        val repository = db ?: return

        // Check network connectivity before any server interaction.
        if (!isOnline(applicationContext)) {
            // When the device is offline, the status becomes OFFLINE without contacting the
            // server, and the orders shown stay as they were.
            serverReachable = false
            _uiState.update { it.copy(connectionStatus = ConnectionStatus.OFFLINE) }
            return
        }

        withContext(dispatcher) {
            // First contact loads centros, zonas and the saved selections. Orders are not fetched
            // on this tick, so they first appear on the next one.
            if (!initialized) {
                // First contact — connect + load centros/zonas.
                if (!repository.connect(applicationContext)) {
                    serverReachable = false
                    _uiState.update { it.copy(connectionStatus = ConnectionStatus.OFFLINE) }
                    return@withContext
                }
                serverReachable = true
                // The results are wrapped in copy-on-write lists, which allow iteration while
                // another thread replaces or edits them.
                val centros = CopyOnWriteArrayList(repository.getCentros())
                val zonas = CopyOnWriteArrayList(repository.getZonas())
                Global.AllCentros = centros
                Global.AllZonas = zonas
                // These must follow the AllCentros and AllZonas assignments, because the reloaders
                // copy saved colours into those lists and fall back to them when nothing is saved.
                reloadCentros()
                reloadZonas()
                initialized = true

                _uiState.update {
                    it.copy(
                        connectionStatus = ConnectionStatus.ONLINE,
                        allCentros = centros.toList(),
                        selectedCentros = Global.SelectedCentros.toList(),
                        allZonas = zonas.toList(),
                        selectedZonas = Global.SelectedZonas.toList()
                    )
                }
            } else {
                // Subsequent polls — reconnect each tick so that an unreachable
                // server is reported as offline.
                if (!repository.connect(applicationContext)) {
                    serverReachable = false
                    _uiState.update { it.copy(connectionStatus = ConnectionStatus.OFFLINE) }
                    return@withContext
                }
                serverReachable = true
                // No changes — only refresh the status and server date; keep existing orders visible.
                if (!repository.hasChanges(allPrinters = true)) {
                    // A null server date falls back to the device clock; the same rule applies on
                    // the change path below.
                    val date = repository.getServerDate() ?: Date()
                    _uiState.update {
                        it.copy(
                            connectionStatus = if (repository.lastSyncFailed()) ConnectionStatus.SYNC_ERROR
                                               else ConnectionStatus.ONLINE,
                            serverDate = date
                        )
                    }
                    return@withContext
                }
                // Changes detected — fetch and update orders.
                val pedidos: List<Pedido> = if (Global.isTakeAway) {
                    repository.getPedidosTakeAway(usePrinters = Global.printersInTakeAway, groupByMesa = false)
                } else {
                    repository.getPedidosActivos()
                }

                // Snapshot taken before filtering, so changes on orders that the
                // filters hide still count in the next diff.
                val snapshot = snapshotOf(pedidos)
                val date = repository.getServerDate() ?: Date()

                val settings = MonitorSettings.fromGlobal(Global)
                // Filtering and sorting both use the server date, so order ages are not skewed by
                // the device clock.
                val displayed = sortOrders(filterOrders(pedidos, date, settings), date, settings)

                // Pre-compute colors/names for grouped view
                for (order in displayed) {
                    if (Global.agruparqtd) Utils.buildGroupedQtd(order)
                    order.centroColor = Global.getCentroColor(order.impressora)
                    if (order.centroColor == null && order.pedidosext.isNotEmpty()) {
                        order.centroColor = Global.getCentroColor(order.pedidosext[0].impressora)
                    }
                    order.zonaColor = Global.getZonaColor(order.zona)
                    order.zonaNome = Global.getZonaNome(order.zona)
                }

                // Play the notification sound only when the displayed orders changed.
                if (displayed.isNotEmpty() && Utils.hasChanges(displayed, Global.pedidos)) {
                    if (skipNextNotificationSound) {
                        // Primeira leitura após o regresso das definições: a grelha
                        // é atualizada na mesma, só o aviso sonoro é saltado.
                        Log.d(TAG, "Regresso das definições: aviso sonoro da primeira leitura saltado")
                    } else {
                        // Example: classifyChanges finds {READY, CANCELLED}. alertKind chooses the
                        // kind to announce, with the beepEnabled check as its filter, and that
                        // kind's ringtone from beepSounds plays. A null result plays nothing.
                        val kinds = classifyChanges(lastSnapshot, snapshot)
                        // Sem classificação, a alteração é anunciada como OTHER.
                        val kindsWithFallback = kinds.ifEmpty { setOf(MonitorChangeKind.OTHER) }
                        val kind = alertKind(kindsWithFallback) { k -> beepEnabled[k] != false }
                        if (kind != null) playNotificationSound(beepSounds[kind].orEmpty())
                    }
                }
                // It is cleared here even when nothing played, so the skip covers only the first
                // changed read after returning from settings.
                skipNextNotificationSound = false

                // The snapshot is stored after classification, so the next diff compares against
                // this tick.
                lastSnapshot = snapshot

                // Other code reading Global.pedidos sees the filtered, sorted list, and the next
                // hasChanges compares against it.
                Global.pedidos = CopyOnWriteArrayList(displayed)

                val lastSyncFailed = repository.lastSyncFailed()
                if (lastSyncFailed) {
                    Log.w(TAG, "Sincronização incompleta: a repetir no próximo ciclo")
                }
                _uiState.update {
                    it.copy(
                        orders = displayed,
                        connectionStatus = if (lastSyncFailed) ConnectionStatus.SYNC_ERROR
                                           else ConnectionStatus.ONLINE,
                        serverDate = date
                    )
                }

                // Check for completed take-away orders (auto-print enabled).
                if (Global.isTakeAway && enableAutoPrint) {
                    checkCompletedTakeAwayOrders(displayed)
                }
            }
        }
    }

    // Emits a ready request with printer 0 and operatorAction false for every order whose lines
    // pass isReadyForAutoDelivery. Nothing here records earlier requests, so the check is made
    // afresh on each tick that found changes.
    private fun checkCompletedTakeAwayOrders(orders: List<Pedido>) {
        orders.forEach { order ->
            if (isReadyForAutoDelivery(order.pedidosext)) {
                _events.tryEmit(
                    MonitorEvent.RequestServiceReady(
                        pedidoNum = order.numero,
                        pedidoImpressora = 0,
                        pedidosext = order.pedidosext,
                        operatorAction = false
                    )
                )
            }
        }
    }


    private fun reloadCentros() {
        try {
            val json = preferences.get(Prefs.selectedCentros)
            if (json.isNotEmpty()) {
                // The saved JSON is an object holding a centros list. A missing list gives an
                // empty selection rather than an error.
                val centros = Gson().fromJson(json, TopCurCentros::class.java).centros.orEmpty()
                Global.SelectedCentros = CopyOnWriteArrayList(centros)
                // Copy the saved colors into AllCentros, matching by codigo.
                centros.forEach { sel ->
                    Global.AllCentros.filter { it.codigo == sel.codigo }.forEach {
                        it.color = sel.color
                    }
                }
            } else {
                // Sem seleção guardada — seleciona todos, sem persistir.
                Global.SelectedCentros = CopyOnWriteArrayList(Global.AllCentros)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading centros", e)
            // Malformed JSON leaves no centro selected.
            Global.SelectedCentros = CopyOnWriteArrayList()
        }
    }

    /**
     * One-time migration: a saved zone selection that contains zone -4 also
     * gets zones -5 and -6 added when they are missing. Runs once (flag).
     */
    private fun migrateZonasZSROISplit() {
        // The flag is set after the try block, so a parse error still marks the migration as done
        // and it is not retried.
        if (preferences.get(Prefs.zonaMigratedZSROISplit)) return
        try {
            val json = preferences.get(Prefs.selectedZonas)
            if (json.isNotEmpty()) {
                val top = Gson().fromJson(json, TopCurZonas::class.java)
                val codes = top?.zonas
                if (top != null && codes != null) {
                    val has4 = codes.any { it.codigo == -4 }
                    val has5 = codes.any { it.codigo == -5 }
                    val has6 = codes.any { it.codigo == -6 }
                    // Example: saved codes [-4, 2] lack both, so the list becomes [-4, 2, -5, -6].
                    // [-4, -5] gets only -6, and a list without -4 is left unchanged.
                    if (has4 && (!has5 || !has6)) {
                        val added = mutableListOf<Zona>()
                        if (!has5) added.add(Zona(-5, "", "#FFFFFF", true))
                        if (!has6) added.add(Zona(-6, "", "#FFFFFF", true))
                        top.zonas = codes + added
                        // The whole parsed object is written back, so any other fields it carried
                        // are kept.
                        preferences.set(Prefs.selectedZonas, Gson().toJson(top))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error migrating ZSROI zonas", e)
        }
        preferences.set(Prefs.zonaMigratedZSROISplit, true)
    }

    private fun reloadZonas() {
        // The migration runs first, so the selection read next already holds any added zones.
        migrateZonasZSROISplit()
        try {
            val json = preferences.get(Prefs.selectedZonas)
            if (json.isNotEmpty()) {
                // Same shape and rules as reloadCentros: a missing list gives an empty selection.
                val zonas = Gson().fromJson(json, TopCurZonas::class.java).zonas.orEmpty()
                Global.SelectedZonas = CopyOnWriteArrayList(zonas)
                // Copy the saved colors into AllZonas, matching by codigo.
                zonas.forEach { sel ->
                    Global.AllZonas.filter { it.codigo == sel.codigo }.forEach {
                        it.color = sel.color
                    }
                }
            } else {
                // Sem seleção guardada — seleciona todas, sem persistir.
                Global.SelectedZonas = CopyOnWriteArrayList(Global.AllZonas)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading zonas", e)
            // Malformed JSON leaves no zone selected.
            Global.SelectedZonas = CopyOnWriteArrayList()
        }
    }

    // ── Actions ──

    /** Grupo de `pedido` — a mesa toda com ações de grupo ligadas e agrupamento
     * por mesa, ou só a própria ordem. */
    private fun tableGroupFor(pedido: Pedido): List<Pedido> {
        // Example: with table-group actions on, groupByOrder equal to 1 and not take-away,
        // tableGroupOf selects from the orders currently in the UI state. In every other case the
        // result is only the clicked order, so a size above 1 always means a real group.
        val s = _uiState.value
        return if (s.tableGroupActions && s.groupByOrder == 1 && !Global.isTakeAway)
            tableGroupOf(s.orders, pedido)
        else listOf(pedido)
    }

    private fun navigateToOrderDetail(pedido: Pedido) {
        // Indica se a ordem faz parte de um grupo de mesa com mais de uma ordem.
        val isTableGroup = tableGroupFor(pedido).size > 1
        _events.tryEmit(
            MonitorEvent.NavigateToOrderDetail(
                pedido.numero,
                pedido.impressora,
                pedido.mesa,
                pedido.lugar,
                pedido.nomeEmpregado,
                pedido.observacoes,
                pedido.isCancelledAndWaitingForFinalization(),
                isTableGroup
            )
        )
    }

    private fun openSummary() {
        // When the side-panel feature is enabled, the summary button toggles the panel; otherwise
        // it opens the summary screen.
        if (preferences.get(Prefs.showSummaryPanel)) {
            toggleSummaryPanel()
        } else {
            _events.tryEmit(MonitorEvent.NavigateToSummary)
        }
    }

    private fun toggleSummaryPanel() {
        // The value is persisted so that loadSettings restores the same visibility next time.
        val newVisible = !_uiState.value.showSummaryPanel
        preferences.set(Prefs.isSummaryPanelVisible, newVisible)
        _uiState.update { it.copy(showSummaryPanel = newVisible) }
    }

    private fun markOrderReady(pedido: Pedido) {
        // Em grupo de mesa o pedido é feito para o grupo todo.
        val group = tableGroupFor(pedido)
        // A table group skips the take-away checks below and goes straight to the group request.
        if (group.size > 1) {
            _events.tryEmit(MonitorEvent.RequestServiceReadyGroup(group))
            return
        }
        if (Global.isTakeAway) {
            // Sem "entregar sem pronto", todas as linhas têm de estar prontas,
            // canceladas, entregues ou finalizadas.
            if (!_uiState.value.displayPrefs.enableDeliverWithoutReady) {
                // Example: lines in READY and DELIVERED pass. A single line in any other status
                // blocks the whole order and shows the toast.
                val canDeliver = pedido.pedidosext.all { line ->
                    val status = line.status
                    status == OrderStatus.READY || 
                    status == OrderStatus.CANCELLED_MON || 
                    status == OrderStatus.CANCELLED_POS || 
                    status == OrderStatus.DELIVERED || 
                    status == OrderStatus.FINISHED
                }
                
                if (!canDeliver) {
                    _events.tryEmit(MonitorEvent.ShowToast("Linhas do pedido ainda não estão prontas."))
                    return
                }
            }
            // With ShowUntilSetAllReady set, a finish request is sent instead of a ready one.
            // Take-away requests always use printer 0; dine-in requests use the order's own
            // printer.
            if (Global.ShowUntilSetAllReady) {
                _events.tryEmit(MonitorEvent.RequestServiceFinish(pedido.numero, 0, true, pedido.pedidosext))
            } else {
                _events.tryEmit(MonitorEvent.RequestServiceReady(pedido.numero, 0, pedido.pedidosext))
            }
        } else {
            _events.tryEmit(MonitorEvent.RequestServiceReady(pedido.numero, pedido.impressora, pedido.pedidosext))
        }
    }

    private fun cancelOrder(pedido: Pedido) {
        // Anula todas as ordens do grupo; fora de um grupo de mesa
        // `tableGroupFor` devolve só a própria ordem.
        for (order in tableGroupFor(pedido)) {
            // The repository service is called directly for each order; no event or confirmation
            // is emitted from here.
            RepositoryManager.serviceDelete(applicationContext, order.numero, order.impressora, null)
        }
    }

    private fun transferOrder(pedido: Pedido) {
        val group = tableGroupFor(pedido)
        // A group transfer merges the lines of every order in the group but uses the clicked
        // order's printer as the source.
        if (group.size > 1) {
            val all = ArrayList<Pedidoext>()
            group.forEach { all.addAll(it.pedidosext) }
            _events.tryEmit(
                MonitorEvent.RequestServiceTransferGroup(pedido.impressora, all)
            )
        } else {
            _events.tryEmit(
                MonitorEvent.RequestServiceTransfer(pedido.impressora, pedido.pedidosext)
            )
        }
    }

    private fun markLineReady(ext: Pedidoext, allExts: ArrayList<Pedidoext>) {
        // Read-only terminals ignore the tap before the line is touched.
        if (_uiState.value.readOnly) return
        // The line is flagged as checked before routing, so both paths below see it flagged.
        ext.checked = true
        // Com impressora para o pedido, a marcação passa pelo fluxo de impressão.
        val bridge = bridgeAdapter.getPedido(ext.numero, ext.impressora)
        if (bridge != null &&
            ReceiptPrinting.hasPrinterFor(
                preferences.get(Prefs.printEnable),
                Global.getSecondaryPrinters(preferences),
                bridge
            )
        ) {
            _events.tryEmit(
                MonitorEvent.RequestServiceLinesReady(bridge.numero, bridge.impressora, allExts)
            )
            return
        }
        // Without a printer, the repository is updated on the dispatcher, and any failure is only
        // logged.
        viewModelScope.launch(dispatcher) {
            try {
                if (_uiState.value.isTakeAway) {
                    // Take-away: the lines are marked as delivered directly.
                    db?.setLinhaEntregueTakeAway(allExts, OrderStatus.DELIVERED)
                } else {
                    db?.setLinhaPronta(allExts)
                    // The ZSROI action runs only on the dine-in path, and only after
                    // setLinhaPronta returned without an exception.
                    communicateZsroiLineReady(ext)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error marking line ready", e)
            }
        }
    }

    /**
     * Runs the configured ZSROI action for a line just marked ready and shows
     * the resulting message, if any.
     */
    private fun communicateZsroiLineReady(ext: Pedidoext) {
        val repo = db ?: return
        val takeAway = _uiState.value.isTakeAway
        // Both the action and the first-line rule come from preferences for the current mode. The
        // Pedido comes from the bridge and can be null.
        val result = OrderActions(repo).executeZsroiActionOnLines(
            ped = bridgeAdapter.getPedido(ext.numero, ext.impressora),
            pedidosext = listOf(ext),
            action = OrderActions.zsroiActionFor(preferences, takeAway),
            onFirstLine = OrderActions.zsroiOnFirstLine(preferences, takeAway)
        )
        if (result.message.isNotEmpty()) {
            _events.tryEmit(MonitorEvent.ShowToast(result.message))
        }
    }

    private fun startProduction(ext: Pedidoext) {
        if (_uiState.value.readOnly) return
        // Read-only terminals are ignored; the work goes to the two-argument startProduction on
        // the dispatcher.
        viewModelScope.launch(dispatcher) { startProduction(ext, this@MonitorViewModel) }
    }

    fun confirmClearOrders() {
        viewModelScope.launch(dispatcher) {
            // clearPedidos runs on the factory's parallel executor, so this coroutine ends before
            // the clear finishes, and no event reports the result.
            db?.let { repo ->
                RepositoryFactory.getParallelExecutor().execute { repo.clearPedidos() }
            }
        }
    }

    private fun openSettings() {
        viewModelScope.launch(dispatcher) {
            try {
                val repo = db

                // When connected, the server's users with an MD5 password are
                // the auth source (falling back to "admin" when there are none)
                // and are cached in preferences. Otherwise the login falls back
                // to handleSettingsLoginWithoutConnection().
                val users = if (repo != null && repo.isConnected()) {
                    // Only users whose stored password has 32 characters, the length of an MD5 hex
                    // digest, are offered. When none qualify, a single admin entry is used
                    // instead, and the list is cached for later offline logins.
                    val fetched = repo.getUtilizadores()
                    val candidates = fetched.filter {
                        (it.password?.length ?: 0) == 32 // already MD5
                    }.ifEmpty { listOf(User("admin", Global.md5(""))) }
                    cacheLoginUsers(candidates)
                    candidates
                } else {
                    // When not connected, the offline handler decides between a wait toast and the
                    // cached users.
                    handleSettingsLoginWithoutConnection()
                    return@launch
                }

                _events.tryEmit(MonitorEvent.ShowLoginDialog(users))
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching users for login", e)
                // Any failure while fetching users falls back to the same offline path.
                handleSettingsLoginWithoutConnection()
            }
        }
    }

    private fun handleSettingsLoginWithoutConnection() {
        // Decision: a server that is configured with a status other than OFFLINE gives a wait
        // toast. No hostname, or an OFFLINE status, opens the login dialog with the cached users.
        val offline = _uiState.value.connectionStatus == ConnectionStatus.OFFLINE
        // Servidor configurado = hostname não-vazio em prefs.
        val configured = isServerConfigured()

        if (configured && !offline) {
            // Servidor configurado mas ainda sem ligação estabelecida: pede para aguardar.
            _events.tryEmit(
                MonitorEvent.ShowToast(applicationContext.getString(R.string.SettingsWaitConnection))
            )
            return
        }

        // Sem servidor configurado OU offline — usa os utilizadores guardados em cache.
        val cached = cachedLoginUsers()
        _events.tryEmit(MonitorEvent.ShowLoginDialog(cached))
    }

    private fun cacheLoginUsers(users: List<User>) {
        // Users are stored one per line, with name and hash separated by a tab. Users without a
        // name, or with a hash that is not 32 characters long, are left out. Example: two users
        // give "u1\t<hash>\nu2\t<hash>".
        val encoded = users
            .filter { !it.nome.isNullOrEmpty() && (it.password?.length ?: 0) == 32 }
            .joinToString(separator = "\n") { "${it.nome}\t${it.password}" }
        preferences.set(Prefs.cachedLoginUsers, encoded)
    }

    private fun cachedLoginUsers(): List<User> {
        // An empty preference splits into one empty entry, which fails the two-part check and so
        // ends in the admin fallback. Lines with extra tabs or a wrong hash length are dropped.
        val users = preferences.get(Prefs.cachedLoginUsers)
            .split('\n')
            .mapNotNull { pair ->
                val parts = pair.split('\t')
                if (parts.size == 2 && parts[1].length == 32) User(parts[0], parts[1])
                else null
            }
        return users.ifEmpty { listOf(User("admin", Global.md5(""))) }
    }

    private fun isServerConfigured(): Boolean {
        return preferences.get(Prefs.hostname).isNotBlank()
    }

    fun validateLogin(user: User, passwordInput: String): Boolean {
        // The input is trimmed before hashing, so leading or trailing spaces typed by the user do
        // not count.
        val md5 = Global.md5(passwordInput.trim())
        return user.password == null || user.password == md5
    }

    private fun openDesbloquear() {
        viewModelScope.launch(dispatcher) {
            try {
                // A null repository or an empty list shows the no-locked-products toast. A found
                // list is copied into Global.esgotados before navigating, and errors are only
                // logged.
                val esgotados = db?.getEsgotados()
                if (!esgotados.isNullOrEmpty()) {
                    Global.esgotados = CopyOnWriteArrayList(esgotados)
                    _events.tryEmit(MonitorEvent.NavigateToDesbloquear)
                } else {
                    _events.tryEmit(
                        MonitorEvent.ShowToast(applicationContext.getString(R.string.NoProductsLocked))
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching esgotados", e)
            }
        }
    }

    private fun playNotificationSound(soundUri: String = "") {
        // soundPlayer runs first with the same URI on every call, even when no ringtone resolves.
        soundPlayer(soundUri)
        // Example: a custom URI that yields no Ringtone falls back to the default notification
        // sound. An empty URI that yields none plays nothing.
        val ringtone = resolveRingtone(soundUri)
            ?: takeIf { soundUri.isNotEmpty() }?.let { resolveRingtone("") }
            ?: return
        try {
            ringtone.play()
        } catch (e: Exception) {
            Log.e(TAG, "Error playing notification sound", e)
        }
    }

    private fun resolveRingtone(soundUri: String): Ringtone? {
        return try {
            // An empty URI selects the system default notification sound; any exception while
            // parsing or resolving is logged and gives null.
            val uri = if (soundUri.isEmpty()) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            else Uri.parse(soundUri)
            RingtoneManager.getRingtone(applicationContext, uri)
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving notification sound", e)
            null
        }
    }

    /** Reinitializes after returning from settings. */
    fun reinitialize() {
        // This runs in its own coroutine, separate from the poll job, which keeps ticking. The
        // reinitializing flag makes those ticks skip while the repository is replaced.
        viewModelScope.launch {
            initialized = false
            initialize()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing the flag stops the loop condition. viewModelScope is also cancelled when the
        // ViewModel is cleared, which ends the poll coroutine.
        isPollingActive = false
    }
}
