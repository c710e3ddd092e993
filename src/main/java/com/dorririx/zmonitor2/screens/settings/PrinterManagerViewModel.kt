/*
 * Keeps a list of secondary printer configurations, stored as one JSON array in SharedPreferences,
 * and exposes it through a single StateFlow of UiState. That state also carries the printer being
 * edited and the printer test status. Each change edits the in-memory printerList, writes the
 * whole list back with persistPrinters, then calls loadPrinters so the display descriptions are
 * rebuilt from what was stored. Editing works on a copy held in UiState together with
 * editingIndex, which savePrinter reads to choose between replacing an entry and adding one.
 */
package com.dorririx.zmonitor2.screens.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.PrinterConfig
import com.dorririx.zmonitor2.printer.PosPrinter
import com.dorririx.zmonitor2.util.Global
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * By default the printer is built as a real PosPrinter and the test runs on Dispatchers.IO; the
 * constructor can supply other ones.
 */
class PrinterManagerViewModel(
    private val applicationContext: Context,
    private val prefs: SharedPreferences,
    private val printerFactory: (Context, PrinterConfig) -> PosPrinter = { ctx, cfg -> PosPrinter(ctx, cfg) },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    companion object {
        private const val TAG = "PrinterManagerVM"
        private const val PREF_KEY = "SecondaryPrinters"
    }

    // description is the "IP (centros)" text built in loadPrinters.
    data class PrinterDisplay(val config: PrinterConfig, val description: String)

    // editingPrinter null means no editor is open, and editingIndex -1 marks a printer that is not
    // yet in the list.
    data class UiState(
        val printers: List<PrinterDisplay> = emptyList(),
        val editingPrinter: PrinterConfig? = null,
        val editingIndex: Int = -1,
        val isTesting: Boolean = false,
        val allCentros: List<CentroProducao> = emptyList(),
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val gson = Gson()
    // Replaced as a whole on every loadPrinters, in the same order as UiState.printers, so UI
    // indexes can be passed to editPrinter and deletePrinter.
    private var printerList = mutableListOf<PrinterConfig>()

    init {
        loadPrinters()
        _uiState.update {
            // Read once here, while loadPrinters reads Global.AllCentros again on each reload.
            it.copy(allCentros = Global.AllCentros?.toList() ?: emptyList())
        }
    }

    // Prepara um printer novo para edição
    fun addPrinter() {
        val newPrinter = PrinterConfig().apply {
            isEnabled = true
            IPAddress = "192.168.1.10"
            isPaperCut = true
            linesCut = 5
            charsLine = 42
            centrosProd = setOf()
        }
        // Index -1 makes savePrinter treat this as a new entry.
        _uiState.update { it.copy(editingPrinter = newPrinter, editingIndex = -1) }
    }

    fun editPrinter(index: Int) {
        if (index in printerList.indices) {
            val cfg = printerList[index]
            // Cópia para edição, sem alterar o original
            val editing = PrinterConfig().apply {
                isEnabled = cfg.isEnabled
                IPAddress = cfg.IPAddress
                isPaperCut = cfg.isPaperCut
                linesCut = cfg.linesCut
                charsLine = cfg.charsLine
                // toSet gives the copy its own set, and a null set stays null.
                centrosProd = cfg.centrosProd?.toSet()
            }
            _uiState.update { it.copy(editingPrinter = editing, editingIndex = index) }
        }
    }

    fun cancelEdit() {
        _uiState.update { it.copy(editingPrinter = null, editingIndex = -1) }
    }

    /**
     * Salva (novo ou edição)
     */
    fun savePrinter(config: PrinterConfig) {
        val idx = _uiState.value.editingIndex
        if (idx in printerList.indices) {
            printerList[idx] = config
        } else {
            // Novo, verifica duplicidade de IP
            val existe = printerList.indexOfFirst { it.IPAddress == config.IPAddress }
            if (existe >= 0) {
                printerList[existe] = config
            } else {
                printerList.add(config)
            }
        }
        persistPrinters()
        _uiState.update { it.copy(editingPrinter = null, editingIndex = -1) }
        loadPrinters()
    }

    fun deletePrinter(index: Int) {
        // Out-of-range indexes do nothing and skip the persist step.
        if (index in printerList.indices) {
            printerList.removeAt(index)
            persistPrinters()
            loadPrinters()
        }
    }

    fun testPrinter(config: PrinterConfig) {
        // Set before launching, so the UI sees the busy state at once.
        _uiState.update { it.copy(isTesting = true) }
        viewModelScope.launch {
            withContext(dispatcher) {
                try {
                    val posPrinter = printerFactory(applicationContext, config)
                    // The finally closes the port even if a command throws. The outer catch logs
                    // errors from creating the printer or sending commands, so isTesting is still
                    // reset.
                    try {
                        posPrinter.setFontBold()
                        posPrinter.write("TESTE BOLD" + PosPrinter.LF)
                        posPrinter.setFontBig()
                        posPrinter.write("TESTE BIG" + PosPrinter.LF)
                        posPrinter.setFontNormal()
                        posPrinter.write("TESTE NORMAL" + PosPrinter.LF)
                        posPrinter.setFontSmall()
                        posPrinter.write("TESTE PEQUENO" + PosPrinter.LF)
                        posPrinter.setFontOrderLines()
                        posPrinter.write("1  TESTE LINHAS PEDIDO" + PosPrinter.LF)
                        posPrinter.setFontNormal()
                        posPrinter.cutPaper()
                    } finally {
                        posPrinter.closePort()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Printer test failed", e)
                }
            }
            _uiState.update { it.copy(isTesting = false) }
        }
    }

    // ----- Internal Logic -----

    private fun loadPrinters() {
        val json = prefs.getString(PREF_KEY, null)
        printerList = if (json != null) {
            try {
                val type = object : TypeToken<ArrayList<PrinterConfig>>() {}.type
                // A missing key, unparsable text or a JSON null each give an empty list.
                gson.fromJson<ArrayList<PrinterConfig>>(json, type) ?: ArrayList()
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing printers", e)
                ArrayList()
            }
        } else {
            ArrayList()
        }
        // Geração do display
        val allCentros = Global.AllCentros ?: emptyList()
        val displayList = printerList.map { pcfg ->
            val centrosStr = pcfg.centrosProd?.mapNotNull {
                allCentros.find { c -> c.codigo.toString() == it }?.descricao
            }?.joinToString(", ")
            val desc = centrosStr?.takeIf { it.isNotBlank() } ?: "sem centros"
            PrinterDisplay(
                config = pcfg,
                description = "${pcfg.IPAddress ?: "?"} ($desc)"
            )
        }
        _uiState.update { it.copy(printers = displayList) }
    }

    private fun persistPrinters() {
        val json = gson.toJson(printerList)
        // apply writes to disk in the background, but the in-memory prefs already hold the new
        // value for the loadPrinters call that follows.
        prefs.edit().putString(PREF_KEY, json).apply()
    }
}
