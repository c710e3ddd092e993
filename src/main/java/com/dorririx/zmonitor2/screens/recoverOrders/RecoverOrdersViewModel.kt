/*
 * Backs a screen that lists orders which can be recovered, meaning orders with a completed or
 * cancelled line, and recovers a chosen one through the repository. All screen state lives in one
 * UiState flow, and every public action replaces it with a modified copy. Loading runs on the
 * injected dispatcher: it connects, fills the shared centre lists in Global when they are empty,
 * fetches dine-in or take-away orders, and then processOrders sorts, classifies, filters by centre
 * and builds display items. Recovery needs requestRecover to open a confirmation, then
 * confirmRecover; success reloads the list and failure shows a warning. When SupervisorPin reports
 * a configured PIN, nothing loads until submitPin succeeds.
 */
package com.dorririx.zmonitor2.screens.recoverOrders

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.model.TopCurCentros
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.SupervisorPin
import com.dorririx.zmonitor2.util.Utils
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Each constructor default can be replaced: the preferences, the factory that returns the
 * repository on every load or recovery, and the dispatcher that blocking repository calls run on.
 */
class RecoverOrdersViewModel(
    private val applicationContext: Context,
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext),
    private val repositoryProvider: (Context) -> IRepository = { context -> RepositoryManager.getInstance(context) },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    enum class Filter { ALL, COMPLETED, DELETED }

    data class InfoDialog(val title: String, val message: String)
    // Holds the order number and printer code that confirmRecover sends to the repository, so the
    // recovery does not need the OrderItem again.
    data class ConfirmDialog(val title: String, val orderNumber: Int, val impressora: Int)

    // Built only by buildOrderItem; searchText is already lowercase, and a single item can be both
    // completed and deleted.
    data class OrderItem(
        val pedido: Pedido,
        /** #n order number without external id, table or centre */
        val number: String,
        val externalId: String,
        val mesa: String,
        val centro: String,
        /** Colour of the order's printer, or null when it has none. */
        val centroColor: String?,
        val time: String,
        val isCompleted: Boolean,
        val isDeleted: Boolean,
        val productDetails: String,
        /** "#n [id] (centro) em mesa às hora" summary line */
        val description: String,
        val searchText: String
    )

    // A null dialog means it is hidden; shouldFinish asks the screen to close and is set only by
    // cancelPin.
    data class UiState(
        val items: List<OrderItem> = emptyList(),
        val filter: Filter = Filter.ALL,
        val query: String = "",
        val isTakeAway: Boolean = false,
        val isLoading: Boolean = true,
        val readOnly: Boolean = false,
        val allowRecover: Boolean = true,
        val locked: Boolean = false,
        val confirmDialog: ConfirmDialog? = null,
        val infoDialog: InfoDialog? = null,
        val shouldFinish: Boolean = false
    ) {
        /**
         * Both counts use all items and ignore the filter and query; an order with both a
         * cancelled line and a completed line adds to both counts.
         */
        val completedCount: Int get() = items.count { it.isCompleted }
        val deletedCount: Int get() = items.count { it.isDeleted }

        /** Items after the requested filter and the search query */
        val visibleItems: List<OrderItem>
            get() {
                val base = when (filter) {
                    Filter.ALL -> items
                    Filter.COMPLETED -> items.filter { it.isCompleted }
                    Filter.DELETED -> items.filter { it.isDeleted }
                }
                // Matching is a lowercase substring test on searchText, which holds the bare
                // number without "#". A query of " 12 " matches orders 12 and 112, while "#12"
                // matches neither.
                val q = query.trim().lowercase()
                return if (q.isEmpty()) base else base.filter { it.searchText.contains(q) }
            }

        /**
         * A query of only spaces is not treated as filtering, which agrees with visibleItems
         * trimming it to empty.
         */
        val isFiltered: Boolean get() = filter != Filter.ALL || query.isNotBlank()
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // Read once when the view model is built, so a later change to this preference needs a new
    // instance.
    private val showTableName: Boolean = preferences.get(Prefs.showTableName)
    private val formatShort = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    // Quantities lose trailing zeros and keep at most three decimals, so 2.0 becomes "2" and 1.5
    // stays "1.5".
    private val nf = DecimalFormat("##.###")

    init {
        open()
    }

    // Resets every field, including the filter and the query. While locked, isLoading stays false
    // and nothing is fetched, so the PIN prompt shows with no spinner.
    fun open() {
        val locked = SupervisorPin.configured(preferences)
        _uiState.update {
            it.copy(
                items = emptyList(),
                filter = Filter.ALL,
                query = "",
                isTakeAway = Global.isTakeAway,
                isLoading = !locked,
                readOnly = Global.ReadOnly,
                allowRecover = Global.allowRecover,
                locked = locked,
                confirmDialog = null,
                infoDialog = null,
                shouldFinish = false
            )
        }
        if (!locked) loadData()
    }

    // A wrong PIN returns false and leaves the state untouched, so the screen stays locked.
    fun submitPin(input: String): Boolean {
        if (!SupervisorPin.matches(preferences, input)) return false
        _uiState.update { it.copy(locked = false, isLoading = true) }
        loadData()
        return true
    }

    fun cancelPin() {
        _uiState.update { it.copy(shouldFinish = true) }
    }

    // The Global flags are read again because they can change between loads. The filter, query and
    // current items are kept while the reload runs.
    fun refresh() {
        _uiState.update {
            it.copy(
                isLoading = true,
                isTakeAway = Global.isTakeAway,
                readOnly = Global.ReadOnly,
                allowRecover = Global.allowRecover
            )
        }
        loadData()
    }

    fun setFilter(filter: Filter) = _uiState.update { it.copy(filter = filter) }
    fun setQuery(query: String) = _uiState.update { it.copy(query = query) }

    // Does nothing when the order has no product lines, for example when every line is
    // informative.
    fun showInfo(orderItem: OrderItem) {
        if (orderItem.productDetails.isNotEmpty()) {
            _uiState.update {
                it.copy(infoDialog = InfoDialog(orderItem.description, orderItem.productDetails))
            }
        }
    }

    fun dismissInfo() = _uiState.update { it.copy(infoDialog = null) }

    /** In read-only mode a warning is shown instead of the recover confirmation */
    fun requestRecover(orderItem: OrderItem) {
        // Read-only is checked first, so it wins even when recovery is allowed.
        val state = _uiState.value
        when {
            state.readOnly -> _uiState.update {
                it.copy(
                    infoDialog = InfoDialog(
                        applicationContext.getString(R.string.Warning),
                        applicationContext.getString(R.string.warning_readonly)
                    )
                )
            }
            state.allowRecover -> _uiState.update {
                it.copy(
                    confirmDialog = ConfirmDialog(
                        orderItem.description,
                        orderItem.pedido.numero,
                        orderItem.pedido.impressora
                    )
                )
            }
        }
        // recovery disabled: nothing happens
    }

    fun dismissConfirm() = _uiState.update { it.copy(confirmDialog = null) }

    // Returns without doing anything when no confirmation is open. The take-away flag comes from
    // the state at this moment, not from Global.
    fun confirmRecover() {
        val confirm = _uiState.value.confirmDialog ?: return
        val isTakeAway = _uiState.value.isTakeAway
        _uiState.update { it.copy(isLoading = true, confirmDialog = null) }

        viewModelScope.launch {
            // The result is true only when the connection succeeds and recuperarPedido does not
            // throw; any value it returns is ignored.
            val ok = withContext(dispatcher) {
                try {
                    val repo = repositoryProvider(applicationContext)
                    if (repo.connect(applicationContext)) {
                        repo.recuperarPedido(
                            confirm.orderNumber,
                            if (isTakeAway) 0 else confirm.impressora
                        )
                        true
                    } else {
                        Log.d(TAG, "confirmRecover: repository connection failed")
                        false
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to recover order", e)
                    false
                }
            }

            if (ok) {
                // On success, refresh reloads the list, and loadData clears isLoading when it
                // finishes.
                refresh()
            } else {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        infoDialog = InfoDialog(
                            applicationContext.getString(R.string.Warning),
                            applicationContext.getString(R.string.recoverFailed)
                        )
                    )
                }
            }
        }
    }

    private fun loadData() {
        viewModelScope.launch {
            // Reads Global directly rather than the state, so the fetch and the classification use
            // the current take-away mode.
            val isTakeAway = Global.isTakeAway
            val recuperar = withContext(dispatcher) {
                try {
                    val repo = repositoryProvider(applicationContext)
                    if (!repo.connect(applicationContext)) {
                        Log.d(TAG, "loadData: repository connection failed")
                        // A failed connection yields an empty list, which the screen shows the
                        // same way as having nothing to recover; an exception also shows a warning.
                        return@withContext emptyList()
                    }
                    // Runs before the fetch so that belongsToCentro has centre lists to check
                    // against.
                    ensureCentrosLoaded(repo)

                    val pedidos = if (isTakeAway) repo.getPedidosRecuperarTakeAway() else repo.getPedidosRecuperar()
                    Log.d(
                        TAG,
                        "loadData: loaded ${pedidos.size} orders to recover " +
                            "(takeAway=$isTakeAway, selectedCentros=${Global.SelectedCentros.size}, " +
                            "allCentros=${Global.AllCentros.size})"
                    )
                    pedidos
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to load orders for recovery", e)
                    // The exception text is shown as the warning message, and the list still ends
                    // up empty.
                    _uiState.update { it.copy(infoDialog = InfoDialog(applicationContext.getString(R.string.Warning), e.toString())) }
                    emptyList()
                }
            }

            // Runs back in the viewModelScope context after withContext returns, which is the main
            // thread.
            val items = processOrders(recuperar, Global)
            _uiState.update { it.copy(items = items, isLoading = false, shouldFinish = false) }
        }
    }

    /**
     * Fills Global.AllCentros from the repository and Global.SelectedCentros from the saved
     * selection (or all centres) when they are still empty, so the station filter has data.
     */
    private fun ensureCentrosLoaded(repo: IRepository) {
        // An empty repository result leaves the list empty, so the next load tries again.
        if (Global.AllCentros.isEmpty()) {
            try {
                val centros = repo.getCentros()
                if (centros.isNotEmpty()) {
                    Global.AllCentros = CopyOnWriteArrayList(centros)
                }
            } catch (e: Exception) {
                Log.d(TAG, "ensureCentrosLoaded: failed to load all centros: ${e.stackTraceToString()}")
            }
        }

        if (Global.SelectedCentros.isEmpty()) {
            try {
                // A missing key falls back to "{}", which Gson parses into a selection with no
                // centres, so the code then falls back to all centres.
                val json = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .getString("selectedCentros", "{}")
                val selection = Gson().fromJson(json, TopCurCentros::class.java)
                // The saved selection comes first, then every known centre; if both are empty, the
                // selection stays empty.
                when {
                    !selection?.centros.isNullOrEmpty() ->
                        Global.SelectedCentros = CopyOnWriteArrayList(selection!!.centros)
                    Global.AllCentros.isNotEmpty() ->
                        Global.SelectedCentros = CopyOnWriteArrayList(Global.AllCentros)
                }
            } catch (e: Exception) {
                Log.d(TAG, "ensureCentrosLoaded: failed to load selected centros: ${e.stackTraceToString()}")
            }
        }
    }

    // Sorts newest status update first and puts orders with no timestamp last. Times of 10:00,
    // null and 11:00 come out as 11:00, 10:00, null.
    private fun processOrders(pedidos: List<Pedido>, Global: Global): List<OrderItem> {
        val pedidosOrdenados = pedidos.sortedWith { p1, p2 ->
            val t1 = p1.lastStatusUpdate
            val t2 = p2.lastStatusUpdate
            when {
                t1 == null && t2 == null -> 0
                t1 == null -> 1
                t2 == null -> -1
                t1.after(t2) -> -1
                t1.before(t2) -> 1
                else -> 0
            }
        }

        val orderList = mutableListOf<OrderItem>()

        for (p in pedidosOrdenados) {
            var isDeleted = false
            var isCompleted = false

            // Scans every line, so one cancelled line marks the order deleted and one ready,
            // delivered or finished line marks it completed.
            for (e in p.pedidosext) {
                if (e.status == OrderStatus.CANCELLED_MON) {
                    isDeleted = true
                }
                if (e.status == OrderStatus.READY || e.status == OrderStatus.DELIVERED || e.status == OrderStatus.FINISHED) {
                    isCompleted = true
                }
            }

            // In take-away mode a cancellation does not count, so a take-away order that is only
            // cancelled is dropped below.
            if (isDeleted && Global.isTakeAway) {
                isDeleted = false
            }

            // Keeps an order only when it is deleted or completed and it belongs to a visible
            // centre.
            if (!(isDeleted || isCompleted) || !belongsToCentro(p, Global)) continue

            orderList.add(buildOrderItem(p, Global, isCompleted, isDeleted))
        }

        return orderList
    }

    private fun belongsToCentro(p: Pedido, Global: Global): Boolean {
        // Orders without a printer (impressora == 0) always belong
        if (p.impressora == 0) return true
        // Selected centres take priority over all centres. When both lists are empty, every order
        // with a nonzero printer is excluded.
        val centros = if (Global.SelectedCentros.isNotEmpty()) Global.SelectedCentros else Global.AllCentros
        return centros.any { it.codigo == p.impressora }
    }

    private fun buildOrderItem(p: Pedido, Global: Global, isCompleted: Boolean, isDeleted: Boolean): OrderItem {
        val espaco = " "
        // The table name reaches the label only when the showTableName preference is on.
        val espaco_mesa = Utils.mesaLabel(p, " ", if (showTableName) p.nomeMesa else "", Global.UseSubcontas)

        val strTime = p.lastStatusUpdate?.let { formatShort.format(it) }.orEmpty()

        // Take-away orders get no centre name, so they have no centre label and no centre search
        // term.
        val nomeCentro = if (Global.isTakeAway) "" else Global.getCentroNome(p.impressora)
        // Colour of the order's printer; null when unset, blank or white
        val centroColor = Global.AllCentros.firstOrNull { it.codigo == p.impressora }
            ?.color?.takeIf { it.isNotBlank() && it != "#FFFFFF" }

        // Skips informative lines and keeps only the first line for each ID2. Each remaining line
        // becomes one "quantity description" row, and a null description becomes empty.
        val productsDetail = p.pedidosext
            .filter { it.tipoCentro != TipoCentro.INFORMATIVO }
            .distinctBy { it.ID2 }
            .joinToString("\n") { pe -> nf.format(pe.qtd) + espaco + (pe.descricao ?: "") }

        val number = "#${p.numero}"
        val idexterno = p.id_externo.trim()
        val identificador = if (idexterno.isNotEmpty()) "$espaco[$idexterno]" else ""
        val centroLabel = if (nomeCentro.isEmpty()) "" else " ($nomeCentro)"
        // For order 12 with external id " A7 " at centre "Bar", this gives "#12 [A7] (Bar) em
        // <table> às 13:05:09". Empty parts drop out together with their brackets.
        val description = "$number$identificador$centroLabel em $espaco_mesa às $strTime"

        // Search text built from number, external id, table and centre
        val searchText = listOf(p.numero.toString(), idexterno, espaco_mesa, nomeCentro)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .lowercase()

        return OrderItem(
            pedido = p,
            number = number,
            externalId = idexterno,
            mesa = espaco_mesa,
            centro = nomeCentro,
            centroColor = centroColor,
            time = strTime,
            isCompleted = isCompleted,
            isDeleted = isDeleted,
            productDetails = productsDetail,
            description = description,
            searchText = searchText
        )
    }

    companion object {
        private const val TAG = "RecoverOrdersViewModel"
    }
}
