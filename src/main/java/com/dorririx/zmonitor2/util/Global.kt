/*
 * Holds app-wide mutable state in one Kotlin object and offers small helpers over it. Lists such
 * as pedidos, esgotados, AllCentros and AllZonas, the selected centre and zone filters, and many
 * display flags are plain var fields that any caller can read or replace; @JvmField and @JvmStatic
 * expose many of them to Java as statics. The selection and colour helpers read SelectedCentros
 * and SelectedZonas, and the name lookups read AllCentros and AllZonas, so until those lists are
 * filled the lookups return empty names. Preferences back the ZSROI invoice flag and the
 * secondary-printer list, and other helpers convert dp and sp to pixels and hash strings with MD5.
 */
package com.dorririx.zmonitor2.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.TypedValue
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorririx.zmonitor2.activity.monitor.MonitorBaseActivity
import com.dorririx.zmonitor2.adapter.MonitorAdapter
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.Esgotado
import com.dorririx.zmonitor2.model.KioskOrder
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.PrinterConfig
import com.dorririx.zmonitor2.model.Zona
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

object Global {
    private const val TAG = "Global"

    /**
     * The field is a var typed as a read-only List, so callers replace the whole list rather than
     * edit it; it starts as an empty CopyOnWriteArrayList.
     */
    @JvmField
    var pedidos: List<Pedido> = CopyOnWriteArrayList()
    @JvmField
    var esgotados: List<Esgotado> = CopyOnWriteArrayList()
    @JvmField
    var PrepSheetCodes: Set<Int> = emptySet()
    @JvmField
    var adapter: MonitorAdapter? = null

    @JvmField
    var LevooTakeawayTable: Int = 0
    @JvmField
    var LevooDeliveryTable: Int = 0
    @JvmField
    var LevooRestaurantTable: Int = 0
    @JvmField
    var AllCentros: List<CentroProducao> = CopyOnWriteArrayList()
    @JvmField
    var AllZonas: List<Zona> = CopyOnWriteArrayList()
    @JvmField
    var ZsroiAuthHash: String? = null
    @JvmField
    var isTakeAway: Boolean = false
    @JvmField
    var printersInTakeAway: Boolean = false
    @JvmField
    var agruparqtd: Boolean = true
    @JvmField
    var agruparqtdExcetoPeso: Boolean = true
    @JvmField
    var MockDataMode: Boolean = false
    /**
     * An empty selection means no filter: isImpressoraSelected accepts every code and
     * getCentroColor returns white.
     */
    @JvmField
    var SelectedCentros: List<CentroProducao> = CopyOnWriteArrayList()
    /**
     * An empty selection makes isZonaSelected accept every zone and getZonaColor return
     * transparent.
     */
    @JvmField
    var SelectedZonas: List<Zona> = CopyOnWriteArrayList()
    @JvmField
    var GroupByOrder: Int = 0
    @JvmField
    var SortOrder: Int = 0
    @JvmField
    var SortOrderLines: Int = 0
    @JvmField
    var ShowOnlyToday: Boolean = false
    @JvmField
    var allowRecover: Boolean = true
    @JvmField
    var ShowUntilSetAllReady: Boolean = false
    @JvmField
    var ShowCancelledUntilDismissed: Boolean = false
    @JvmField
    var FinishInfoOrderLines: Boolean = false
    @JvmField
    var UseSubcontas: Boolean = false
    @JvmField
    var ShowDeliveryOnTop: Boolean = false
    @JvmField
    var ShowInfoOnBottom: Boolean = true
    @JvmField
    var ReadOnly: Boolean = true
    @JvmField
    var OrderNumberDigits: Int = 5
    @JvmField
    var OrderNumberDigitsDigitalSign: Int = 0

    // In-memory ZSROI invoice-status flag; the persisted copy lives under
    // PREF_ZSROI_INVOICE_STATUS.
    @JvmField
    var ZsroiInvoiceStatusAvailable: Boolean = false
    /**
     * Both the setter and the getter below use this key, so they read and write the same
     * preference entry.
     */
    val PREF_ZSROI_INVOICE_STATUS: String = Prefs.zsroiInvoiceStatusAvailable.key
    @JvmField
    var ZsroiActive: Boolean = false

    // Whether SMS-on-ready is available on the kiosk.
    @JvmField
    var KioskSmsAvailable: Boolean = false

    // Connection state last shown by the View-based monitor.
    @JvmField
    var ConnectionStatus: MonitorBaseActivity.Status? = null

    // Customer-kiosk orders by key. Replaced as a whole map; @Volatile so readers
    // on other threads see the latest one.
    @Volatile
    var KioskOrders: Map<Int, KioskOrder> = emptyMap()

    /**
     * Returns the object itself, so Java callers can write Global.getInstance() instead of
     * Global.INSTANCE.
     */
    @JvmStatic
    fun getInstance(): Global {
        return this
    }

    // Persists the ZSROI invoice-status flag; does nothing without a context.
    @JvmStatic
    fun setZsroiInvoiceStatusAvailable(context: Context?, available: Boolean) {
        context ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Only the stored value changes here; ZsroiInvoiceStatusAvailable in memory keeps its
        // current value.
        prefs.edit().putBoolean(PREF_ZSROI_INVOICE_STATUS, available).apply()
    }

    // True when the in-memory flag is set; otherwise falls back to the persisted value.
    @JvmStatic
    fun isZsroiInvoiceStatusAvailable(context: Context?): Boolean {
        // A true in-memory flag wins without reading preferences; a false one never hides a stored
        // true.
        if (ZsroiInvoiceStatusAvailable) return true
        context ?: return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(PREF_ZSROI_INVOICE_STATUS, false)
    }

    @JvmStatic fun log(tag: String?, msg: String?) {
        // A null tag falls back to "Global" and a null message logs an empty string.
        Log.d(tag ?: TAG, msg ?: "")
    }
    @JvmStatic fun isImpressoraSelected(impressora: Int): Boolean {
        if (!SelectedCentros.isNullOrEmpty()) {
            // Example: with selected codigo values 3 and 5, impressora 4 gives false and 5 gives
            // true.
            return SelectedCentros.any { it.codigo == impressora }
        }
        return true
    }
    @JvmStatic fun getCentroColor(impressora: Int): String {
        if (!SelectedCentros.isNullOrEmpty()) {
            // When no selected centre has this codigo, the result is white "#FFFFFF".
            return SelectedCentros.firstOrNull { it.codigo == impressora }?.color
                ?: "#FFFFFF" // fallback if impressora not found
        }
        return "#FFFFFF"
    }
    fun isZonaSelected(zona: Int): Boolean {
        if (!SelectedZonas.isNullOrEmpty()) {
            return SelectedZonas.any { it.codigo == zona }
        }
        return true
    }
    @JvmStatic fun getZonaColor(zona: Int): String {
        if (!SelectedZonas.isNullOrEmpty()) {
            // Zones coloured "#FFFFFF" are skipped, so only a match with another colour counts;
            // otherwise the result is fully transparent "#00000000".
            return SelectedZonas.firstOrNull { it.codigo == zona && it.color != "#FFFFFF" }?.color
                ?: "#00000000"
        }
        return "#00000000"
    }
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        val density = context.getResources().getDisplayMetrics().density
        // Example: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, which roundToInt rounds
        // to 5.
        return (dp * density).roundToInt()
    }
    fun spToPx(context: Context, sp: Int): Int {
        // The SP unit scales by display density and the user's font-size setting, so the result
        // changes when that setting does.
        return TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp.toFloat(),
                context.resources.displayMetrics
            ).roundToInt()
    }
    @JvmStatic fun md5(s: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray encodes the string as UTF-8.
            val array = md.digest(s.toByteArray())
            val sb =  StringBuilder()
            for (b in array) {
                // The mask turns a signed byte into 0..255, so byte -1 becomes "ff", and padding
                // turns 10 ("a") into "0a", giving 32 hex characters for the 16-byte digest.
                var hex =  Integer.toHexString(b.toInt() and 0xFF)
                while (hex.length < 2) hex = "0$hex"

                sb.append(hex)
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            Log.e("Global", "MD5 algorithm not available", e)
            // Callers get an empty string instead of an exception when MD5 is missing.
            return ""
        }
    }

    fun getSecondaryPrinters(context: Context): List<PrinterConfig> {
        return try {
            // A failure while getting the preferences also ends in an empty list.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            getSecondaryPrinters(prefs)
        } catch (e: Exception) {
            Log.e("Global", "Error loading secondary printers from preferences", e)
            ArrayList()
        }
    }

    fun getSecondaryPrinters(prefs: SharedPreferences): List<PrinterConfig> {
        return try {
            val json = get(prefs, Prefs.secondaryPrinters)
            // If Gson returns null, for example for a null or empty string, the !! throws and the
            // catch returns an empty list.
            Gson().fromJson<List<PrinterConfig>>(json, object : TypeToken<ArrayList<PrinterConfig>>() {}.type)!!
        } catch (e: Exception) {
            Log.e("Global", "Error loading secondary printers from preferences", e)
            ArrayList()
        }
    }

    @JvmStatic fun getCentroNome(codigo: Int): String {
        // Linear scan where the first centre with the codigo wins; a missing code gives an empty
        // string, as does a null descricao.
        for (c in AllCentros) {
            if (c.codigo == codigo) {
                return c.descricao ?: ""
            }
        }
        return ""
    }

    @JvmStatic fun getZonaNome(codigo: Int): String {
        // Same lookup as getCentroNome, over AllZonas.
        for (z in AllZonas) {
            if (z.codigo == codigo) {
                return z.descricao ?: ""
            }
        }
        return ""
    }
}
