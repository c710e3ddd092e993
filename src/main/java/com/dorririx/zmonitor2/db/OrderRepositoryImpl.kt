/*
 * Serves the order display: it pulls orders through the injected IRepository, filters and sorts
 * them for the screen, and reads most display settings from SharedPreferences. getAllOrders drives
 * the main path. It reloads and connects the repository, makes sure the shared Global centro lists
 * are filled, fetches the orders, then passes them to filterAndSortOrders, which trims each
 * order's lines, drops empty orders, sorts them and can hide expired finished orders. State is
 * shared with other code through Global fields and preference keys, and most other getters are
 * independent reads that fall back to a default or null.
 */
package com.dorririx.zmonitor2.db

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.colorOverrideOrNull
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.GroupByType
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.PreferenceKeys
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.model.TopCurCentros
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.isTrue
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Implementation du repository de pedidos
 *
 * Cette classe centralise :
 * - L'accès aux données
 * - Le filtrage et tri des pedidos
 * - La gestion du delivery timer
 * - L'accès aux préférences pour l'affichage
 */
class OrderRepositoryImpl(
    private val repositoryManager: IRepository,
    private val preferences: SharedPreferences,
    private val applicationContext: Context,
    private val externalIdLength: Int
) : OrderRepository {

    /**
     * MAX_LENGTH_EXTERNAL_ID is the upper bound of the 1..5 range that getExternalIdLength
     * accepts, and DEFAULT_CLIENT_BEEP turns the ready beep on when its key was never stored.
     */
    companion object {
        private const val TAG = "OrderRepositoryImpl"
        private const val DEFAULT_CLIENT_BEEP = true
        private const val MAX_LENGTH_EXTERNAL_ID = 5
    }

    /**
     * Delegates to the repository and discards whatever getConfigs returns.
     */
    override suspend fun reloadConfigs() {
        repositoryManager.getConfigs()
    }

    /**
     * The flow runs again on each collection and emits exactly one Result: the processed list on
     * success, or the caught exception as a failure.
     */
    override suspend fun getAllOrders(): Flow<Result<MutableList<Pedido>>> = flow {
        try {
            repositoryManager.forceReload()

            val takeAwayEnabled = preferences.getBoolean(PreferenceKeys.TAKE_AWAY_CENTROS_ENABLE.key, false)
            // A stored group value that is not numeric throws here, and the catch below turns that
            // into a failure result.
            val groupBy = preferences.getString((PreferenceKeys.CLIENT_FIELD.key), GroupByType.ORDER_NUMBER.key.toString())?.toInt() ?: GroupByType.ORDER_NUMBER.key

            repositoryManager.connect(applicationContext)

            repositoryManager.hasChanges(true)

            // Ensure centros are loaded
            ensureCentrosLoaded()

            val pedidos = repositoryManager.getPedidosTakeAway(takeAwayEnabled, false)
            val processedOrders = filterAndSortOrders(pedidos, groupBy)

            emit(Result.success(processedOrders))
        } catch (tr: CancellationException) {
            // Rethrown rather than emitted so that cancelling the collector still cancels the flow
            // instead of showing up as an ordinary failure.
            throw tr
        } catch (e: Exception) {
            emit(Result.failure(e))
        }
    }

    override suspend fun getGroupType(): GroupByType {
        val groupInt = preferences.getString((PreferenceKeys.CLIENT_FIELD.key), GroupByType.ORDER_NUMBER.key.toString())?.toInt() ?: GroupByType.ORDER_NUMBER.key
        // An unknown stored key falls back to ORDER_NUMBER, but a non-numeric string makes toInt
        // throw out of this method.
        return GroupByType.entries.find { it.key == groupInt } ?: GroupByType.ORDER_NUMBER
    }

    /**
     * Each color getter reads its Prefs entry with the get operator and passes it through
     * colorOverrideOrNull, so callers must handle a null result.
     */
    override suspend fun getTextColorInProgress(): Int? = preferences[Prefs.clientInProgressTextColor].colorOverrideOrNull()

    override suspend fun getBackgroundColorInProgress(): Int? = preferences[Prefs.clientInProgressBackgroundColor].colorOverrideOrNull()

    override suspend fun getTextColorReady(): Int? = preferences[Prefs.clientReadyTextColor].colorOverrideOrNull()

    override suspend fun getBackgroundColorReady(): Int? = preferences[Prefs.clientReadyBackgroundColor].colorOverrideOrNull()

    override suspend fun getHeaderBackgroundColorReady(): Int? = preferences[Prefs.clientReadyHeaderBackgroundColor].colorOverrideOrNull()

    override suspend fun getHeaderBackgroundColorInProgress(): Int? = preferences[Prefs.clientInProgressHeaderBackgroundColor].colorOverrideOrNull()

    override suspend fun getFooterBackgroundColor(): Int? = preferences[Prefs.clientFooterBackgroundColor].colorOverrideOrNull()

    override suspend fun getFooterTextColor(): Int? = preferences[Prefs.clientFooterTextColor].colorOverrideOrNull()

    override suspend fun getHeaderTextColorInProgress(): Int? = preferences[Prefs.clientInProgressHeaderTextColor].colorOverrideOrNull()

    override suspend fun getHeaderTextColorReady(): Int? = preferences[Prefs.clientReadyHeaderTextColor].colorOverrideOrNull()

    override suspend fun getFooterLabel(): String? {
        // Both a missing key and an empty string map to null, unlike getFooterMessage, which
        // returns an empty string.
        return preferences.getString(PreferenceKeys.FOOTER_LABEL.key, "").let {
            if (it.isNullOrEmpty()) {
                null
            } else {
                it
            }
        }
    }

    override suspend fun getFooterMessage(): String {
        return preferences.getString(PreferenceKeys.FOOTER_MESSAGE.key, "") ?: ""
    }

    /**
     * Retourne la longueur d'affichage du numéro de commande.
     *
     * Priorité:
     * 1. Global.OrderNumberDigitsDigitalSign
     * 2. externalIdLength
     * 3. 0 si aucune source valide
     */
    override suspend fun getExternalIdLength(): Int {
        // The Global value wins whenever it lies in 1..5. For example, Global 7 with
        // externalIdLength 4 gives 4, and Global 0 with externalIdLength 9 gives 0.
        val local = Global.OrderNumberDigitsDigitalSign
        if (local in 1..MAX_LENGTH_EXTERNAL_ID) return local
        if (externalIdLength in 1..MAX_LENGTH_EXTERNAL_ID) return externalIdLength
        return 0
    }

    override suspend fun getCustomLogoURI(): String? {
        return preferences.getString((PreferenceKeys.CLIENT_LOGO.key), "").let {
            if (it.isNullOrEmpty()) {
                null
            } else {
                it
            }
        }
    }

    override suspend fun getClockSize(): Int {
        return try {
            // A missing key gives -1, and a non-numeric string also gives -1 through the catch.
            preferences.getString(PreferenceKeys.CLIENT_CLOCK_SIZE.key, "-1")?.toInt() ?: -1
        } catch (e: Exception) {
            -1
        }
    }

    override suspend fun getOrderNumberSize(): Int {
        return try {
            // Defaults to 30 both when the key is missing and when the stored text does not parse.
            preferences.getString(PreferenceKeys.CLIENT_ORDER_NUMBER_SIZE.key, "30")?.toInt() ?: 30
        } catch (e: Exception) {
            30
        }
    }

    override suspend fun getInProgressTitle(): String? {
        return preferences.getString((PreferenceKeys.CLIENT_IN_PROGRESS_TITLE.key), "").let {
            if (it.isNullOrEmpty()) {
                null
            } else {
                it
            }
        }
    }

    override suspend fun getReadyTitle(): String? {
        return preferences.getString(PreferenceKeys.CLIENT_READY_TITLE.key, "").let {
            if (it.isNullOrEmpty()) {
                null
            } else {
                it
            }
        }
    }

    override suspend fun getShowDeliveryTimer(): Boolean {
        return preferences.getBoolean(PreferenceKeys.CLIENT_SHOW_DELIVERY_TIMER.key, false)
    }

    override suspend fun getDeliveryTimerMinutes(): Long {
        return try {
            // The value is stored as text in minutes; filterAndSortOrders parses it the same way
            // and converts it to milliseconds.
            preferences.getString(PreferenceKeys.DELIVERY_TIMER_MINUTES.key, "0")?.toLong() ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    override suspend fun isKioskModeEnabled(): Boolean {
        return preferences.getBoolean(PreferenceKeys.KIOSK_MODE.key, false)
    }

    override suspend fun isReadyBeepEnabled(): Boolean {
        return preferences.getBoolean(PreferenceKeys.CLIENT_BEEP.key, DEFAULT_CLIENT_BEEP)
    }

    override suspend fun isReadyOnlyWhenAllLinesDone(): Boolean {
        return preferences[Prefs.clientReadyAllLines]
    }

    override suspend fun isNumberFrameEnabled(): Boolean {
        return preferences[Prefs.clientNumberFrame]
    }

    /**
     * Garantit que Global.AllCentros et Global.SelectedCentros sont chargés
     * Charge depuis la DB ou les préférences si nécessaire
     */
    private fun ensureCentrosLoaded() {
        // Charger AllCentros depuis la DB si vide
        if (Global.AllCentros.isNullOrEmpty()) {
            try {
                // Runs only while AllCentros is null or empty. A failure is logged and swallowed,
                // so getAllOrders goes on with whatever lists Global already holds.
                val centros = repositoryManager.getCentros()
                if (!centros.isNullOrEmpty()) {
                    Global.AllCentros = CopyOnWriteArrayList(centros)
                    Log.d(TAG, "ensureCentrosLoaded: Loaded ${centros.size} centros from DB")
                }
            } catch (e: Exception) {
                Log.d(TAG, "ensureCentrosLoaded: Failed to load centros: ${e.stackTraceToString()}")
            }
        }

        // Charger SelectedCentros depuis les préférences si vide
        if (Global.SelectedCentros.isNullOrEmpty()) {
            try {
                // The default "{}" deserializes to a TopCurCentros whose centros is null, which
                // leads to the AllCentros fallback below.
                val json = preferences.getString("selectedCentros", "{}")
                val topCur = Gson().fromJson(json, TopCurCentros::class.java)
                if (!topCur?.centros.isNullOrEmpty()) {
                    Global.SelectedCentros = CopyOnWriteArrayList(topCur!!.centros!!)
                    Log.d(TAG, "ensureCentrosLoaded: Loaded ${topCur.centros!!.size} selected centros from preferences")
                } else {
                    // Fallback: utiliser AllCentros si SelectedCentros n'est pas disponible
                    if (!Global.AllCentros.isNullOrEmpty()) {
                        // A fresh copy is made, so the two Global lists do not share one instance.
                        Global.SelectedCentros = CopyOnWriteArrayList(Global.AllCentros)
                        Log.d(TAG, "ensureCentrosLoaded: Fallback to all ${Global.AllCentros.size} centros")
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "ensureCentrosLoaded: Failed to load selected centros: ${e.stackTraceToString()}")
            }
        }
    }

    private suspend fun filterAndSortOrders(
        pedidos: List<Pedido>,
        groupBy: Int
    ): MutableList<Pedido> {
        val hideDeliveryExpired = preferences.getBoolean(PreferenceKeys.HIDE_DELIVERY_EXPIRED.key, false)
        // The try expression is multiplied as a whole, so 5 stored minutes become 300000 ms, and a
        // missing or invalid value gives 0, which disables the expiry filter further down.
        val deliveryMinutes = try {
            preferences.getString(PreferenceKeys.DELIVERY_TIMER_MINUTES.key, "0")?.toLong() ?: 0L
        } catch (e: Exception) {
            0L
        } * 60 * 1000

        // Orders whose zona is not selected in Global are dropped before any line handling.
        val filtered = pedidos.filter { pedido -> Global.isZonaSelected(pedido.zona) }

        // This loop mutates the incoming Pedido objects in place: it reorders their lines and then
        // replaces each pedidosext list.
        filtered.forEach { order ->

            order.pedidosext.sortWith(compareBy(
                // 1. On définit le critère de priorité en premier
                { pedidoExt -> pedidoExt.tipoCentro == TipoCentro.INFORMATIVO },
                // 2. En cas d'égalité (les deux sont PRIMARIO ou les deux INFORMATIVO), on trie par ID
                { pedidoExt -> pedidoExt.ID }
            ))

            // Keeps only PRIMARIO lines that are not cancelled. DELIVERED lines are also removed
            // unless Global.ShowUntilSetAllReady is set. The result is cast back to ArrayList,
            // which is the type the standard library's filter returns.
            order.pedidosext = order.pedidosext.filter {

                val statusToExclude: MutableList<OrderStatus> =
                    mutableListOf(OrderStatus.CANCELLED_MON, OrderStatus.CANCELLED_POS)

                if (!Global.ShowUntilSetAllReady) {
                    statusToExclude.add(OrderStatus.DELIVERED)
                }

                it.tipoCentro == TipoCentro.PRIMARIO && !statusToExclude.contains(it.status)
            } as ArrayList<Pedidoext>
        }

        // Orders left with no lines after the line filter are removed from the result.
        var processed = filtered.filter { it.pedidosext.isNotEmpty() }.toMutableList()

        // When Global.SortOrder is true the order is descending, and groupBy.isTrue() chooses
        // between Mesa and Numero. Otherwise the order is ascending by Mesa only for the
        // TABLE_NUMBER grouping, and by Numero for the others.
        val comparator: Comparator<Pedido> = if (Global.SortOrder.isTrue()) {
            compareByDescending { if (groupBy.isTrue()) it.Mesa else it.Numero }
        } else {
            compareBy { if (groupBy == GroupByType.TABLE_NUMBER.key) it.Mesa else it.Numero }
        }

        processed.sortWith(comparator)

        // The expiry check uses the repository's server time rather than the device clock, and it
        // is skipped entirely when that time is null.
        val serverDate = repositoryManager.getServerDate()
        val readyOnlyWhenAllLinesDone = preferences[Prefs.clientReadyAllLines]

        // Masquer les pedidos prêts dont le délai de livraison est dépassé
        if (hideDeliveryExpired && deliveryMinutes > 0 && serverDate != null) {
            val currentTime = serverDate.time
            // A finished order is hidden once currentTime exceeds lastStatusUpdate plus the delay.
            // For example, an update at 1000000 ms with a 300000 ms delay is hidden from 1300001
            // ms on. A null lastStatusUpdate counts as 0, so a finished order without a timestamp
            // is hidden at once.
            processed = processed.filter { pedido ->
                val allDone = if (readyOnlyWhenAllLinesDone) {
                    // With the all-lines setting on, "finished" depends on
                    // allRelevantLinesConcluded. Otherwise a single READY or DELIVERED line is
                    // enough.
                    pedido.allRelevantLinesConcluded()
                } else {
                    pedido.pedidosext.any { it.status == OrderStatus.READY || it.status == OrderStatus.DELIVERED }
                }
                !(allDone && currentTime > (pedido.lastStatusUpdate?.time
                    ?: 0L) + deliveryMinutes)
            }.toMutableList()
        }

        return processed
    }
}
