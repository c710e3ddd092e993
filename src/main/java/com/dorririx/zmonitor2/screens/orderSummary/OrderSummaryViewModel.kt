package com.dorririx.zmonitor2.screens.orderSummary

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.printer.PosPrinter
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.Utils
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The printer factory and the dispatcher are constructor parameters, so `print` can run with any
 * `PosPrinter` source and on any dispatcher.
 */
class OrderSummaryViewModel(
    private val applicationContext: Context,
    private val preferences: SharedPreferences,
    private val printerFactory: (Context) -> PosPrinter = { PosPrinter(it, true) },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    data class CentroItem(
        val codigo: Int,
        val descricao: String,
        val isSelected: Boolean = false,
        val color: String? = null,
    )

    // One summary row: either a single order item or several identical items merged with their
    // quantities added.
    data class ProductGroup(
        val id: Int = 0,
        val parentId: Int = 0,
        val codigo: Int = 0,
        val descricao: String = "",
        val qtd: Double = 0.0,
        val comment: String? = null,
        val hasSubItems: Boolean = false,
        val qtdVariavel: Boolean = false,
    )

    // `selectedCentro` 0 means all centros, and `selectedFilter` 0 means no age limit.
    data class UiState(
        val centros: List<CentroItem> = emptyList(),
        val products: List<String> = emptyList(),
        val selectedCentro: Int = 0,
        val selectedFilter: Int = 0,
        val isPrinting: Boolean = false,
        val printError: Boolean = false,
        val isTakeAway: Boolean = false,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // Prints at most three fraction digits and drops trailing zeros, so 2.5 becomes "2.5" and 3.0
    // becomes "3".
    private val nf = DecimalFormat("##.###")
    // Rows from the last `computeProducts` run, kept so `print` uses the same grouping as the
    // screen.
    private var prodGroups: List<ProductGroup> = emptyList()

    init {
        /**
         * Sets the take-away flag before `reload`, because `reload` copies from this state.
         */
        _uiState.value = UiState(isTakeAway = Global.isTakeAway)
        reload()
    }

    private fun formatQtd(pg: ProductGroup): String =
        if (pg.qtdVariavel) Utils.formatQtdVariavel(pg.qtd) else nf.format(pg.qtd)

    // ── Public actions ────────────────────────────────────────────────────────

    fun selectCentro(centro: Int) {
        // Each selection change recomputes the rows at once.
        _uiState.update { it.copy(selectedCentro = centro) }
        reloadProducts()
    }

    fun selectFilter(filter: Int) {
        _uiState.update { it.copy(selectedFilter = filter) }
        reloadProducts()
    }

    fun dismissPrintError() {
        _uiState.update { it.copy(printError = false) }
    }

    // Order matters: `buildCentrosList` resets `selectedCentro` to 0, and only then does
    // `reloadProducts` compute rows for it.
    fun reload() {
        buildCentrosList()
        reloadProducts()
    }

    // Unlike `reload`, this keeps the current centro list and selection.
    fun refresh() {
        reloadProducts()
    }

    fun print() {
        // When printing is disabled, it returns without touching `isPrinting` or `printError`.
        if (!preferences[Prefs.printEnable]) return
        // Reads the selection, the centro text and a copy of the rows before launching, so changes
        // made during printing don't alter the ticket.
        val state = _uiState.value
        _uiState.update { it.copy(isPrinting = true) }
        val centroDesc = buildCentroDescForPrint(state.selectedCentro)
        val curFilter = state.selectedFilter
        val currentProdGroups = prodGroups.toList()
        viewModelScope.launch {
            var errors = 0
            withContext(dispatcher) {
                try {
                    // Everything from creating the printer through `closePort` runs in one try
                    // block, so any exception is logged and counted as one error.
                    val posPrinter = printerFactory(applicationContext)
                    val now = Date()
                    val df = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
                    val dateString = df.format(now)

                    posPrinter.setFontNormal()
                    posPrinter.write("RESUMO DE PEDIDOS" + PosPrinter.LF)
                    posPrinter.setFontNormal()
                    posPrinter.write("CENTROS : $centroDesc" + PosPrinter.LF)
                    if (curFilter > 0) {
                        posPrinter.write("FILTRO : $curFilter MAIS ANTIGOS" + PosPrinter.LF)
                    }
                    posPrinter.printLineSeparator()
                    posPrinter.setFontNormal()
                    // Left-pads the quantity column to 8 characters, so "3" is followed by seven
                    // spaces and then the description.
                    posPrinter.write(String.format("%-8s%s", "QTD", "DESCRICAO") + PosPrinter.LF)
                    posPrinter.setFontNormal()
                    posPrinter.printLineSeparator()

                    for (pg in currentProdGroups) {
                        posPrinter.write(String.format("%-8s%s", formatQtd(pg), pg.descricao) + PosPrinter.LF)
                    }

                    posPrinter.printLineSeparator()
                    posPrinter.setFontSmall()
                    posPrinter.write(dateString + PosPrinter.LF)
                    posPrinter.write(PosPrinter.LF)
                    posPrinter.setFontNormal()
                    posPrinter.cutPaper()
                    posPrinter.closePort()

                    // A print that raises no exception can still report failures through the
                    // printer's own error count.
                    errors = posPrinter.errors
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to print order summary", e)
                    errors = 1
                }
            }
            Log.d("log", "Print Errors : $errors")
            // Clears the busy flag on every path and shows the error flag when the count is above
            // zero.
            _uiState.update { it.copy(isPrinting = false, printError = errors > 0) }
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun buildCentroDescForPrint(centro: Int): String {
        val centros = _uiState.value.centros
        return if (centro == 0) {
            centros.filter { it.codigo != 0 }.joinToString(", ") { it.descricao }
        } else {
            centros.find { it.codigo == centro }?.descricao ?: ""
        }
    }

    private fun buildCentrosList() {
        val allCentros = Global.AllCentros ?: emptyList()
        val pedidos = Global.pedidos ?: emptyList()

        // Only centros that appear as the printer of at least one order item are offered.
        val printerCodesFound = mutableSetOf<Int>()
        for (pedido in pedidos) {
            for (p in pedido.pedidosext) printerCodesFound.add(p.impressora)
        }

        val newCentros = mutableListOf<CentroItem>()
        newCentros.add(CentroItem(codigo = 0, descricao = "Todos", isSelected = true))
        for (centroProducao in allCentros) {
            if (centroProducao.codigo in printerCodesFound) {
                newCentros.add(
                    CentroItem(
                        codigo = centroProducao.codigo,
                        descricao = centroProducao.descricao ?: "",
                        isSelected = false,
                        color = if (centroProducao.color == "#FFFFFF") null else centroProducao.color,
                    )
                )
            }
        }

        _uiState.update { it.copy(centros = newCentros, selectedCentro = 0) }
    }

    private fun reloadProducts() {
        val state = _uiState.value

        val selCentro = state.selectedCentro
        val selFilter = state.selectedFilter
        val (groups, strings) = computeProducts(selCentro, selFilter)
        prodGroups = groups

        _uiState.update {
            it.copy(
                centros = it.centros.map { centro -> centro.copy(isSelected = centro.codigo == selCentro) },
                products = strings,
            )
        }
    }

    private fun computeProducts(centro: Int, filter: Int): Pair<List<ProductGroup>, List<String>> {
        val pedidos = Global.pedidos ?: emptyList<Pedido>().toMutableList()
        val originalList = pedidos.toList()
        val pedidosToDisplay: List<Pedido> =
            if (filter != 0) originalList.sortedBy { it.inicio }.take(filter) else originalList

        val filteredPedidosExt = mutableListOf<Pedidoext>()
        for (pedido in pedidosToDisplay) {
            for (pedidoext in pedido.pedidosext) {
                // Only in-progress items are kept, and a non-zero centro also keeps only the items
                // whose printer code matches it.
                if (pedidoext.status != OrderStatus.IN_PROGRESS) continue
                if (centro != 0 && centro != pedidoext.impressora) continue

                // Take-away keeps every item. Otherwise an item is kept when its printer is
                // selected, or when no centros are selected at all.
                if (Global.isTakeAway) {
                    filteredPedidosExt.add(pedidoext)
                } else if (Global.isImpressoraSelected(pedidoext.impressora)
                    || Global.SelectedCentros.isEmpty()
                ) {
                    filteredPedidosExt.add(pedidoext)
                }
            }
        }

        val finalList = mutableListOf<ProductGroup>()
        for (pedidoext in filteredPedidosExt) {
            val isMainProduct = pedidoext.parentId == 0
            // Only main products can own sub-items
            val hasSubItems = isMainProduct && filteredPedidosExt.any { it.parentId == pedidoext.ID2 }

            if (pedidoext.tipoCentro == TipoCentro.INFORMATIVO) continue

            // With this flag on, variable-quantity items never merge, and existing
            // variable-quantity rows are never merge targets.
            var groupingEnabled =
                Global.agruparqtdExcetoPeso && pedidoext.isQtdVariavel

            var foundIndex = -1

            // A main product that has sub-items always gets its own row, so its sub-items stay
            // under it.
            if (!isMainProduct || !hasSubItems) {
                if (groupingEnabled) {
                    foundIndex = -1
                } else {
                    for (i in finalList.indices) {
                        val prodGroup = finalList[i]
                        if (prodGroup.hasSubItems) continue
                        if (Global.agruparqtdExcetoPeso && prodGroup.qtdVariavel) continue

                        // Merging needs the same code and description, and both comments must be
                        // blank. Two items with code 5, "X" and quantities 1 and 2 become one row
                        // with quantity 3.
                        if (prodGroup.codigo == pedidoext.codigo &&
                            prodGroup.descricao == pedidoext.descricao &&
                            (prodGroup.comment?.trim() ?: "").isEmpty() &&
                            (pedidoext.comentario?.trim() ?: "").isEmpty()
                        ) {
                            foundIndex = i
                            break
                        }
                    }
                }
            }

            if (foundIndex >= 0) {
                val g = finalList[foundIndex]
                // The merged row takes the id and parentId of the latest item but keeps the first
                // item's comment and flags.
                finalList[foundIndex] = g.copy(
                    id = pedidoext.ID2,
                    parentId = pedidoext.parentId,
                    qtd = g.qtd + pedidoext.qtd,
                )
            } else {
                finalList.add(
                    ProductGroup(
                        id = pedidoext.ID2,
                        parentId = pedidoext.parentId,
                        codigo = pedidoext.codigo,
                        descricao = pedidoext.descricao ?: "",
                        qtd = pedidoext.qtd,
                        comment = pedidoext.comentario,
                        hasSubItems = hasSubItems,
                        qtdVariavel = pedidoext.isQtdVariavel,
                    )
                )
            }
        }

        val displayStrings = finalList.map { pg ->
            var line = "${formatQtd(pg)}   ${pg.descricao}"
            pg.comment?.takeIf { it.isNotEmpty() }?.let { comment ->
                comment.split("\n").forEach { commentLine ->
                    line += "\n    [ ${commentLine.trim()} ]"
                }
            }
            line
        }

        // The rows and the strings are index-aligned.
        return Pair(finalList, displayStrings)
    }

    companion object {
        private const val TAG = "OrderSummaryViewModel"
    }
}
