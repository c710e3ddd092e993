/*
 * Holds the state and actions of the order detail screen. It reads one order, or every order of
 * the same table and seat when grouping is requested, flattens their lines into one mutable list,
 * and publishes a derived OrderDetailUiState through uiState. User input enters only through
 * onAction, which either changes the isChecked flags on that line list and rebuilds the line
 * models, or turns the selection into one-shot OrderDetailEvent values on events. Most
 * state-changing requests are emitted for the screen to carry out, while cancel, start and
 * sold-out call the repository directly on the injected dispatcher. Those requests and repository
 * calls all pass through one ActionGate under a single key, and the injected clock drives both
 * that gate and the two-press delete arming used by keyboard navigation.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.screens.monitor.timerDeadline
import com.dorririx.zmonitor2.util.ActionGate
import com.dorririx.zmonitor2.util.DeleteIntent
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.KeyBindings
import com.dorririx.zmonitor2.util.Utils
import com.dorririx.zmonitor2.util.deleteIntent
import java.text.DecimalFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Constructor defaults pull in the default shared preferences, the RepositoryManager instance,
 * Dispatchers.IO and the system clock. db may be null, in which case the repository calls below
 * are skipped but navigation back still happens.
 */
class OrderDetailViewModel(application: Application,
                           private val savedStateHandle: SavedStateHandle,
                           private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application),
                           private val db: IRepository? = RepositoryManager.getInstance(application),
                           private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
                           private val clock: () -> Long = System::currentTimeMillis) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "OrderDetailVM"
        private const val LINES_NOT_READY_MSG = "Linhas do pedido ainda não estão prontas."
        private const val ACTION_KEY = "detalhe"
    }

    private val applicationContext = application.applicationContext
    private val nf = DecimalFormat("##.###")

    private val _uiState = MutableStateFlow(OrderDetailUiState())
    val uiState: StateFlow<OrderDetailUiState> = _uiState.asStateFlow()

    /**
     * With no replay, events emitted while nothing collects are lost. The buffer of 10 lets
     * tryEmit succeed while collectors lag, and once it is full tryEmit returns false and the
     * event is dropped.
     */
    private val _events = MutableSharedFlow<OrderDetailEvent>(extraBufferCapacity = 10)
    val events: SharedFlow<OrderDetailEvent> = _events.asSharedFlow()

    /**
     * Gets the injected clock, so gate timing and delete-arm timing follow the same time source.
     */
    private val actionGate = ActionGate(clock)

    /**
     * Working copy of every displayed line, indexed the same as uiState.lines. Selection lives in
     * each element's isChecked flag, so the line models must be rebuilt from this list after any
     * change.
     */
    private var pedidosext: ArrayList<Pedidoext> = arrayListOf()
    /**
     * The orders shown. A size above 1 switches the ready, service-ready and delete requests to
     * their group events.
     */
    private var pedidosDaMesa: List<Pedido> = emptyList()

    private val pedidoNum: Int
    private val pedidoImpressora: Int
    private val pedidoMesa: Int
    private val pedidoLugar: Int
    private val nomeEmpregado: String
    private val pedidoObs: String
    private val waitingForFinalization: Boolean
    private val groupActions: Boolean
    private val enableDeliverWithoutReady: Boolean
    private val allowCancelLine: Boolean
    private val allowTransferLine: Boolean
    private val hideSingleQty: Boolean
    private val showInitLine: Boolean
    private val showEsgotados: Boolean
    private val showTableName: Boolean
    private val keyboardNavigation: Boolean
    private val keyBindings: KeyBindings

    /**
     * Navigation arguments fall back to 0, empty or false when absent. Every field must be
     * assigned before loadData runs because it reads them, so that call stays last.
     */
    init {
        pedidoNum = savedStateHandle["pedidonum"] ?: 0
        pedidoImpressora = savedStateHandle["pedidoimpressora"] ?: 0
        pedidoMesa = savedStateHandle["mesa"] ?: 0
        pedidoLugar = savedStateHandle["lugar"] ?: 0
        nomeEmpregado = savedStateHandle["emp"] ?: ""
        pedidoObs = savedStateHandle["obs"] ?: ""
        waitingForFinalization = savedStateHandle["waitingForFinalization"] ?: false
        groupActions = savedStateHandle["groupActions"] ?: false

        enableDeliverWithoutReady = preferences[Prefs.enableDeliverWithoutReady]
        allowCancelLine = preferences[Prefs.allowCancelLine]
        allowTransferLine = preferences[Prefs.allowTransferLine]
        hideSingleQty = preferences[Prefs.hideQtyIfOnlyOne]
        showInitLine = preferences[Prefs.initLine]
        showEsgotados = preferences[Prefs.enableEsgotados]
        showTableName = preferences[Prefs.showTableName]
        keyboardNavigation = preferences[Prefs.keyboardNavigation]
        keyBindings = KeyBindings.load(preferences)

        loadData()
    }

    private fun loadData() {
        // With no order number the state is left as constructed, and isLoaded is never set to true
        // here.
        if (pedidoNum == 0) return
        // A missing adapter or missing order ends loading. The error is sent from a coroutine that
        // first waits for a collector, because an event emitted before the screen subscribes would
        // be lost.
        val pedido = Global.adapter?.getPedido(pedidoNum, pedidoImpressora) ?: run {
            viewModelScope.launch(dispatcher) {
                _events.subscriptionCount.first { it > 0 }
                _events.emit(OrderDetailEvent.ShowError("Order not found"))
            }
            return
        }

        // When grouping is requested but the table lookup gives null or an empty list, this falls
        // back to the single order, so groupActions in the state below ends up false.
        pedidosDaMesa = if (groupActions) {
            Global.adapter?.getPedidosMesa(pedidoMesa, pedidoLugar).orEmpty().ifEmpty { listOf(pedido) }
        } else {
            listOf(pedido)
        }

        // Lines are concatenated order by order, which keeps each order's lines contiguous;
        // buildLineModels relies on that to mark the first line of each order.
        pedidosext = ArrayList(pedidosDaMesa.flatMap { p -> linhasDe(p) })

        val displayMesa = Utils.mesaLabel(pedidoMesa, pedidoLugar, pedido.mesaGrupo, pedido.mesaAssociada,
            ":", pedido.integrador,
            if (showTableName) pedido.nomeMesa else "", Global.UseSubcontas)

        // Example: orders 12, 12 and 13 give "12, 13", and the title then adds the table label and
        // the employee name, each after four spaces.
        val pedidosStr = pedidosDaMesa.map { it.numero }.distinct().joinToString(", ")
        val title = applicationContext.getString(R.string.RequestNr) + " #" + pedidosStr +
                "    " + displayMesa + "    " + nomeEmpregado

        // A delivery date whose calendar year is 1900 or earlier is treated as absent and stored
        // as 0, the same as a null date.
        val entregaMillis = pedido.entrega?.let { entrega ->
            Calendar.getInstance().also { it.time = entrega }.takeIf { it[Calendar.YEAR] > 1900 }?.let { entrega.time }
        } ?: 0L
        // The first matching condition wins, so waitingForFinalization overrides both the
        // read-only and the take-away flags.
        val displayMode = when {
            waitingForFinalization -> OrderDetailMode.WAITING_FOR_FINALIZATION
            Global.ReadOnly -> OrderDetailMode.READ_ONLY
            Global.isTakeAway -> OrderDetailMode.TAKE_AWAY
            else -> OrderDetailMode.STANDARD
        }

        // Button visibility is computed once here from the mode and the preference flags. Cancel
        // appears only in STANDARD. Transfer also appears in TAKE_AWAY without needing
        // allowTransferLine. Init is hidden for take-away, read-only and waiting modes.
        _uiState.update { state ->
            state.copy(
                title = title,
                mesaLabel = displayMesa,
                typeColorInt = typeColorFor(pedidoMesa, pedido.integrador ?: ""),
                empregado = nomeEmpregado,
                inicioMs = pedido.inicio?.time ?: 0L,
                fimMs = pedido.fim?.time ?: 0L,
                entregaMs = entregaMillis,
                deadlineMs = timerDeadline(pedido).time,
                clienteNome = pedido.nomeCliente ?: "",
                clienteContacto = pedido.contactoCliente ?: "",
                observations = pedidoObs,
                lines = buildLineModels(displayMode),
                mode = displayMode,
                allChecked = false,
                showCancelButton = allowCancelLine && displayMode == OrderDetailMode.STANDARD,
                showTransferButton = (allowTransferLine && displayMode == OrderDetailMode.STANDARD) || displayMode == OrderDetailMode.TAKE_AWAY,
                showEsgotadosButton = showEsgotados && (displayMode == OrderDetailMode.STANDARD || displayMode == OrderDetailMode.TAKE_AWAY),
                showInitButton = showInitLine && !Global.isTakeAway && displayMode != OrderDetailMode.READ_ONLY && displayMode != OrderDetailMode.WAITING_FOR_FINALIZATION,
                isTakeAway = displayMode == OrderDetailMode.TAKE_AWAY,
                isBusy = false,
                finishOnDeliver = Global.ShowUntilSetAllReady,
                hideSingleQty = hideSingleQty,
                pedidoNum = pedidoNum,
                pedidoImpressora = pedidoImpressora,
                pedidoMesa = pedidoMesa,
                groupActions = pedidosDaMesa.size > 1,
                isLoaded = true,
                keyboardNavigation = keyboardNavigation,
                keyBindings = keyBindings
            )
        }
    }

    /**
     * With agruparqtd set, the grouped line list is preferred, falling back to the plain list when
     * the grouped one is null.
     */
    private fun linhasDe(ped: Pedido): ArrayList<Pedidoext> =
        if (Global.agruparqtd) ped.groupedpedidosext ?: ped.pedidosext else ped.pedidosext

    /**
     * Checks run top to bottom and the first match picks the preference colour, so the two checks
     * that also use integrador take priority over the table-only ones. null means no type matched.
     */
    private fun typeColorFor(mesa: Int, integrador: String): Int? = when {
        Utils.isZSROIDineIn(mesa, integrador) -> preferences[Prefs.orderZSROIDineInColor]
        Utils.isZSROITakeOut(mesa, integrador) -> preferences[Prefs.orderZSROITakeOutColor]
        Utils.isMesaZSROI(mesa) -> preferences[Prefs.orderZSROIColor]
        Utils.isMesaTakeaway(mesa) -> preferences[Prefs.orderTakeawayColor]
        Utils.isMesaDelivery(mesa) -> preferences[Prefs.orderDeliveryColor]
        Utils.isMesaDineIn(mesa) -> preferences[Prefs.orderDineInColor]
        else -> null
    }

    /**
     * The mode defaults to the current state. loadData passes it explicitly because the state
     * still holds the previous mode at that point.
     */
    private fun buildLineModels(mode: OrderDetailMode = _uiState.value.mode): List<OrderLineUiModel> {
        // pai holds the previous line's order number, and a change marks the first line of an
        // order: numbers 5, 5, 7 give true, false, true. Starting at 0 makes the first line count
        // as first unless its number is 0.
        var pai = 0
        return pedidosext.map { lin ->
            val isPai = lin.numero != pai
            pai = lin.numero
            val st = lin.status
            val isInfo = lin.tipoCentro == TipoCentro.INFORMATIVO
            // A line cannot be checked if it is delivered, finished, cancelled from either source
            // or informative, or if the screen is in read-only or waiting mode.
            val isCheckable = st != OrderStatus.DELIVERED && st != OrderStatus.FINISHED &&
                    st != OrderStatus.CANCELLED_MON && st != OrderStatus.CANCELLED_POS &&
                    !isInfo && mode != OrderDetailMode.READ_ONLY && mode != OrderDetailMode.WAITING_FOR_FINALIZATION
            // Status is tested before the informative flag, so an informative line that is ready
            // still shows the ready icon.
            val statusIcon: Int? = when {
                st == OrderStatus.READY -> R.drawable.ok
                st == OrderStatus.CANCELLED_MON || st == OrderStatus.CANCELLED_POS -> R.drawable.cancel
                st == OrderStatus.DELIVERED || st == OrderStatus.FINISHED -> R.drawable.ic_delivered
                st == OrderStatus.STARTED_TIMER -> R.drawable.ic_start
                isInfo -> R.drawable.ic_info
                else -> null
            }
            // Variable quantities use their own formatter. Other quantities show up to three
            // decimals: 2.5 becomes "2.5" and 1.0 becomes "1", or an empty string when
            // hideSingleQty is on.
            val qtdStr = when {
                lin.isQtdVariavel -> Utils.formatQtdVariavel(lin.qtd)
                lin.qtd == 1.0 && hideSingleQty -> ""
                else -> nf.format(lin.qtd)
            }
            val desc = buildString {
                append(lin.descricao ?: "")
                val parentDesc = lin.parentDesc
                // The parent's description is appended only to child lines whose parent
                // description is non-empty.
                if (!parentDesc.isNullOrEmpty() && lin.parentId > 0) {
                    append(" ($parentDesc)")
                }
            }
            OrderLineUiModel(
                ext = lin,
                isChecked = lin.isChecked == true,
                isCheckable = isCheckable,
                statusIconRes = statusIcon,
                quantity = qtdStr,
                description = desc,
                comment = lin.comentario?.trim() ?: "",
                isChild = lin.parentId > 0,
                isInfo = isInfo,
                parentDesc = lin.parentDesc,
                orderNumber = lin.numero,
                isFirstOfOrder = isPai
            )
        }
    }

    /**
     * This is the single entry point for UI input. ReadyFocusedLine calls linesReady only after
     * targetLines finds or makes a selection; otherwise it does nothing and shows no message.
     */
    fun onAction(action: OrderDetailAction) {
        when (action) {
            is OrderDetailAction.ToggleLine -> toggleLine(action.index)
            is OrderDetailAction.ToggleAll -> toggleAll()
            is OrderDetailAction.LinesReady -> linesReady()
            is OrderDetailAction.CancelLines -> cancelLines()
            is OrderDetailAction.StartProduction -> startProduction()
            is OrderDetailAction.ServiceReady -> serviceReady()
            is OrderDetailAction.CancelService -> cancelService()
            is OrderDetailAction.FinalizeOrder -> finalizeOrder()
            is OrderDetailAction.ProductsSoldOut -> productsSoldOut()
            is OrderDetailAction.TransferOrPrint -> transferOrPrint()
            is OrderDetailAction.TransferToCenter -> transferToCenter(action.centroCode)
            is OrderDetailAction.GoBack -> _events.tryEmit(OrderDetailEvent.NavigateBack)
            is OrderDetailAction.MoveLineFocus -> moveLineFocus(action.delta)
            is OrderDetailAction.ToggleFocusedLine -> toggleFocusedLine()
            is OrderDetailAction.ReadyFocusedLine -> if (targetLines()) linesReady()
            is OrderDetailAction.CancelFocusedLine -> cancelFocusedLine()
            is OrderDetailAction.TransferFocusedLine -> transferFocusedLine()
            is OrderDetailAction.SoldOutFocusedLine -> soldOutFocusedLine()
        }
    }

    private fun moveLineFocus(delta: Int) {
        if (pedidosext.isEmpty()) return
        val current = _uiState.value.focusedLine
        val next = if (current == null) 0 else (current + delta).coerceIn(0, pedidosext.lastIndex)
        // An armed delete survives only when focus did not actually move, so moving to another
        // line disarms it.
        _uiState.update { state ->
            state.copy(focusedLine = next,
                       deleteArmedLine = state.deleteArmedLine?.takeIf { current != null && next == current })
        }
    }

    private fun toggleFocusedLine() {
        // Without a focused line, the first checkable line is used; if there is none, nothing
        // happens. toggleLine then moves focus to that line when keyboard navigation is on.
        val i = _uiState.value.focusedLine
            ?: _uiState.value.lines.indexOfFirst { it.isCheckable }
                .takeIf { it >= 0 } ?: return
        if (_uiState.value.lines.getOrNull(i)?.isCheckable == true) toggleLine(i)
    }

    /** Target = just this line: clear other checks, check this + its children. */
    private fun checkOnlyFocused(): Boolean {
        val f = _uiState.value.focusedLine ?: return false
        if (_uiState.value.lines.getOrNull(f)?.isCheckable != true) return false
        // pedidosext and lines share indices, so the focused model's index addresses the
        // underlying line.
        val line = pedidosext[f]
        // Clearing every flag first makes the action apply to this line alone. Children whose
        // parentId equals its positive ID2 are checked too, whatever their own checkability.
        pedidosext.forEach { it.isChecked = false }
        line.isChecked = true
        pedidosext.forEach { if (it.parentId == line.ID2 && line.ID2 > 0) it.isChecked = true }
        refreshLines(); return true
    }

    private fun targetLines(): Boolean {
        // Existing checks take precedence, so a focused-line action applies to every checked line
        // rather than to the focused one.
        if (pedidosext.any { it.isChecked == true }) return true
        return checkOnlyFocused()
    }

    /** Cancel the focused line: the first press arms it, a confirming press cancels. */
    private fun cancelFocusedLine() {
        // Arming needs a visible cancel button, a target and a focused line. hasTargetLines is
        // used here so that the arming press changes no checks.
        if (!_uiState.value.showCancelButton) return
        if (!hasTargetLines()) return
        val f = _uiState.value.focusedLine ?: return
        val now = clock()
        // deleteIntent uses the current time, the armed line and its arm time to decide whether
        // this press arms or confirms.
        when (val intent = deleteIntent(now, _uiState.value.deleteArmedLine,
                                        _uiState.value.deleteArmedAtMs, f)) {
            is DeleteIntent.Arm -> _uiState.update {
                it.copy(deleteArmedLine = f, deleteArmedAtMs = now)
            }
            is DeleteIntent.Confirm -> {
                // The arm is cleared before cancelling, and targetLines narrows the selection to
                // the focused line only when nothing was checked.
                _uiState.update { it.copy(deleteArmedLine = null) }
                if (targetLines()) cancelLines()
            }
        }
    }

    private fun transferFocusedLine() {
        // Keyboard transfer and sold-out obey the same visibility flags as their buttons, then
        // select the focused line if nothing is checked.
        if (_uiState.value.showTransferButton && targetLines()) transferOrPrint()
    }

    private fun soldOutFocusedLine() {
        if (_uiState.value.showEsgotadosButton && targetLines()) productsSoldOut()
    }

    /** True when lines are checked or the focused line is checkable; changes no check state. */
    private fun hasTargetLines(): Boolean {
        if (pedidosext.any { it.isChecked == true }) return true
        val f = _uiState.value.focusedLine ?: return false
        return _uiState.value.lines.getOrNull(f)?.isCheckable == true
    }

    /** Clears the armed delete once more than 3 s have passed since it was armed. */
    fun expireDeleteArm() {
        val s = _uiState.value
        // The comparison is strict: if the delete was armed at 10000 ms, a check at 13000 keeps it
        // and a check at 13001 clears it.
        if (s.deleteArmedLine != null && clock() - s.deleteArmedAtMs > 3_000) {
            _uiState.update { it.copy(deleteArmedLine = null) }
        }
    }

    private fun toggleLine(index: Int) {
        // Out-of-range indices are ignored. isCheckable is not consulted here, so callers decide
        // whether a line may be toggled.
        if (index < 0 || index >= pedidosext.size) return
        // Touching a line also moves keyboard focus to it and drops any armed delete.
        if (keyboardNavigation) _uiState.update {
            it.copy(focusedLine = index, deleteArmedLine = null)
        }
        val lin = pedidosext[index]
        // A null flag counts as unchecked, so the first toggle checks the line, and its children
        // take the parent's new value.
        val newVal = lin.isChecked != true
        lin.isChecked = newVal
        pedidosext.forEach {
            if (it.parentId == lin.ID2 && lin.ID2 > 0) it.isChecked = newVal
        }
        refreshLines()
    }

    private fun toggleAll() {
        // If any eligible line is still unchecked, all eligible lines are checked; otherwise all
        // are cleared. With 3 eligible lines and 2 checked, all become checked; with all 3
        // checked, all clear. Eligibility here looks at status and line type only, not the display
        // mode.
        val shouldCheck = pedidosext.any { lin ->
            val st = lin.status; val isInfo = lin.tipoCentro == TipoCentro.INFORMATIVO
            !(st == OrderStatus.DELIVERED || st == OrderStatus.FINISHED ||
              st == OrderStatus.CANCELLED_MON || st == OrderStatus.CANCELLED_POS ||
              isInfo || lin.isChecked == true)
        }
        pedidosext.forEach { lin ->
            val st = lin.status; val isInfo = lin.tipoCentro == TipoCentro.INFORMATIVO
            if (st != OrderStatus.DELIVERED && st != OrderStatus.FINISHED &&
                st != OrderStatus.CANCELLED_MON && st != OrderStatus.CANCELLED_POS && !isInfo) {
                lin.isChecked = shouldCheck
            }
        }
        refreshLines()
    }

    private fun refreshLines() {
        // Ineligible lines count as checked, and an empty list gives true.
        val allChecked = pedidosext.all { lin ->
            val st = lin.status; val isInfo = lin.tipoCentro == TipoCentro.INFORMATIVO
            st == OrderStatus.DELIVERED || st == OrderStatus.FINISHED ||
            st == OrderStatus.CANCELLED_MON || st == OrderStatus.CANCELLED_POS ||
            isInfo || lin.isChecked == true
        }
        // Line models are rebuilt using the mode already stored in state.
        _uiState.update { it.copy(lines = buildLineModels(), allChecked = allChecked) }
    }

    private fun hasCheckedItems(): Boolean = pedidosext.any { it.isChecked == true }

    /**
     * Every action uses the same key, so one gate covers all commands of this screen together.
     */
    private fun firstTap(): Boolean = actionGate.tryAcquire(ACTION_KEY)

    /**
     * The event is emitted only when the gate is acquired; otherwise the request is dropped
     * without notice.
     */
    private fun commit(event: OrderDetailEvent) { if (firstTap()) _events.tryEmit(event) }

    private fun showNoItemsSelected() {
        _events.tryEmit(OrderDetailEvent.ShowNoItemsSelected(applicationContext.getString(R.string.NoItemsSelected)))
    }

    private fun linesReady() {
        if (!hasCheckedItems()) { showNoItemsSelected(); return }
        // In take-away without permission to deliver early, each checked line must be ready,
        // informative, cancelled, delivered or finished. Any other checked line blocks the request
        // with a toast.
        if (Global.isTakeAway && !enableDeliverWithoutReady) {
            val invalid = pedidosext.any { lin ->
                if (lin.isChecked != true) return@any false
                val st = lin.status; val isInfo = lin.tipoCentro == TipoCentro.INFORMATIVO
                st != OrderStatus.READY && !isInfo && st != OrderStatus.CANCELLED_MON &&
                st != OrderStatus.CANCELLED_POS && st != OrderStatus.DELIVERED &&
                st != OrderStatus.FINISHED
            }
            if (invalid) {
                _events.tryEmit(OrderDetailEvent.ShowToast(LINES_NOT_READY_MSG)); return
            }
        }
        // The event carries the whole line list, and the selection is held in each line's
        // isChecked flag.
        if (pedidosDaMesa.size > 1) commit(OrderDetailEvent.RequestLinesReadyGroup(pedidosDaMesa, pedidosext))
        else commit(OrderDetailEvent.RequestLinesReady(pedidoNum, pedidoImpressora, pedidosext))
    }

    private fun cancelLines() {
        if (!hasCheckedItems()) { showNoItemsSelected(); return }
        // The gate is taken before the coroutine starts. A failing repository call is only logged,
        // so the screen stays open with the gate already used.
        if (!firstTap()) return
        viewModelScope.launch(dispatcher) {
            try {
                // If db is null the call is skipped and navigation back still happens.
                db?.cancelLinha(pedidosext)
                _events.tryEmit(OrderDetailEvent.NavigateBack)
            } catch (e: Exception) { Log.e(TAG, "Error cancelling lines", e) }
        }
    }

    private fun startProduction() {
        if (!hasCheckedItems()) { showNoItemsSelected(); return }
        if (!firstTap()) return
        viewModelScope.launch(dispatcher) {
            try {
                db?.setLinhaIniciada(pedidosext)
                _events.tryEmit(OrderDetailEvent.NavigateBack)
            } catch (e: Exception) { Log.e(TAG, "Error starting production", e) }
        }
    }

    private fun productsSoldOut() {
        if (!hasCheckedItems()) { showNoItemsSelected(); return }
        if (!firstTap()) return
        viewModelScope.launch(dispatcher) {
            try {
                db?.setProdutoEsgotado(pedidosext)
                _events.tryEmit(OrderDetailEvent.NavigateBack)
            } catch (e: Exception) { Log.e(TAG, "Error marking products sold out", e) }
        }
    }

    private fun serviceReady() {
        // Grouped orders skip the readiness check and send the group event at once.
        if (pedidosDaMesa.size > 1) { commit(OrderDetailEvent.RequestServiceReadyGroup(pedidosDaMesa)); return }
        if (Global.isTakeAway && !enableDeliverWithoutReady) {
            // Unlike linesReady, this check covers every line, checked or not.
            val invalid = pedidosext.any { lin ->
                val st = lin.status; val isInfo = lin.tipoCentro == TipoCentro.INFORMATIVO
                st != OrderStatus.READY && !isInfo && st != OrderStatus.CANCELLED_MON &&
                st != OrderStatus.CANCELLED_POS && st != OrderStatus.DELIVERED &&
                st != OrderStatus.FINISHED
            }
            if (invalid) {
                _events.tryEmit(OrderDetailEvent.ShowToast(LINES_NOT_READY_MSG)); return
            }
        }
        // When Global.ShowUntilSetAllReady and take-away are both set, a finish request with true
        // is sent instead of a ready request.
        if (Global.ShowUntilSetAllReady && Global.isTakeAway) {
            commit(OrderDetailEvent.RequestServiceFinish(pedidoNum, pedidoImpressora, true, pedidosext))
        } else {
            commit(OrderDetailEvent.RequestServiceReady(pedidoNum, pedidoImpressora, pedidosext))
        }
    }

    private fun finalizeOrder() {
        // The take-away flag is passed through as the finish request's boolean.
        commit(OrderDetailEvent.RequestServiceFinish(pedidoNum, pedidoImpressora,
                                                      Global.isTakeAway, pedidosext))
    }

    private fun cancelService() {
        // While waiting for finalization, cancel becomes a finish request with false and no lines,
        // and it bypasses the allowCancelLine check.
        if (waitingForFinalization) {
            commit(OrderDetailEvent.RequestServiceFinish(pedidoNum, pedidoImpressora, false))
            return
        }
        if (!allowCancelLine) { _events.tryEmit(OrderDetailEvent.ShowToast("Sem permissão para executar esta operação.")); return }
        if (pedidosDaMesa.size > 1) commit(OrderDetailEvent.RequestServiceDeleteGroup(pedidosDaMesa))
        else commit(OrderDetailEvent.RequestServiceDelete(pedidoNum, pedidoImpressora))
    }

    private fun transferOrPrint() {
        // In take-away this prints instead of transferring, with no permission or selection check.
        if (Global.isTakeAway) {
            commit(OrderDetailEvent.RequestServicePrint(pedidoNum, pedidosext))
            return
        }
        if (!allowTransferLine) { _events.tryEmit(OrderDetailEvent.ShowToast("Sem permissão para executar esta operação.")); return }
        if (!hasCheckedItems()) { showNoItemsSelected(); return }

        // Every other centre is offered, leaving out the one whose code matches this order's
        // printer. A centre without a description is labelled "Centro" followed by its code. A
        // null AllCentros gives an empty list and a toast.
        val centros = Global.AllCentros
            ?.filter { it.codigo != pedidoImpressora }
            ?.map { it.codigo to (it.descricao ?: "Centro ${it.codigo}") }
            .orEmpty()
        if (centros.isEmpty()) {
            _events.tryEmit(OrderDetailEvent.ShowToast("No other centers available"))
        } else {
            // Opening the dialog does not take the gate; the gate is taken when the chosen centre
            // reaches transferToCenter.
            _events.tryEmit(OrderDetailEvent.ShowTransferDialog(centros))
        }
    }

    private fun transferToCenter(centroCode: Int) {
        // Sends the current printer as the source, the whole line list and the chosen centre code.
        commit(OrderDetailEvent.RequestServiceTransfer(pedidoImpressora, pedidosext, centroCode))
    }
}
