/*
 * Implements the repository as an in-memory demo with no network. connect opens a shared MemDB,
 * builds the static configuration and seeds mock orders once. After that, each hasChanges poll
 * advances a tick counter and periodically inserts a generated incoming order. Reads query MemDB,
 * filtered by the selected production centres, and convert rows to Pedido objects through
 * OrderUtils together with the fixed suspended items. Status writes all funnel into updateLines.
 * The database, tick, seed flag and sold-out list live in the companion, so every instance shares
 * them until reset is called.
 */
package com.dorririx.zmonitor2.db

import android.content.Context
import android.util.Log
import com.dorririx.zmonitor2.devtools.MockOrders
import com.dorririx.zmonitor2.model.CentroMessage
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.ConfigProfile
import com.dorririx.zmonitor2.model.Esgotado
import com.dorririx.zmonitor2.model.Operator
import com.dorririx.zmonitor2.model.OrderLine
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.Pending
import com.dorririx.zmonitor2.model.PrepSheet
import com.dorririx.zmonitor2.model.StaticData
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.model.User
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.model.ZsroiOrder
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.OrderUtils
import java.text.DecimalFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class DemoRepository : IRepository {

    companion object {
        private const val TAG = "DemoRepository"
        /**
         * hasChanges generates an order when tick % 8 == 0, so on ticks 8, 16, 24 and so on.
         */
        private const val TICKS_PER_NEW_ORDER = 8        // ~ 1 pedido a cada 8 ciclos de polling
        /**
         * nextNumero starts at 2000 and the check is get() < 2030, so incoming orders are numbered
         * 2001 to 2030 and then stop; reset leaves this counter alone.
         */
        private const val MAX_ACTIVE_ORDERS = 30

        /**
         * incrementAndGet is used before insertion, so the first incoming order is 2001.
         */
        private val nextNumero = AtomicInteger(2000)
        /**
         * seed reserves a block of 10,000 line ids and each incoming order reserves 100, each
         * starting from the value getAndAdd returns.
         */
        private val nextLineId = AtomicInteger(950000)

        // suspensos fixos da demo
        private val DEMO_SUSPENSOS = listOf(
            DemoSuspenso(Pending(9101, 12, 1, 2.0, "Bacalhau à Brás", 1)),
            DemoSuspenso(Pending(9102, 12, 1, 1.0, "Salada Mista", 1), listOf("Sem tomate")),
            DemoSuspenso(Pending(9103, 12, 1, 1.0, "Mousse de Chocolate", 1)),
        )

        // estado partilhado entre instâncias
        private var memdb: MemDB? = null
        /**
         * Counts hasChanges calls across all instances; only reset sets it back to 0.
         */
        private var tick = 0
        /**
         * Makes connect seed only the first time, so reconnecting keeps orders and status changes
         * until reset clears the flag.
         */
        private var seeded = false
        /**
         * Starts with two fixed entries from seed, gains entries through setProdutoEsgotado and
         * loses them through desbloquearEsgotado; the copy-on-write list lets readers iterate
         * while it changes.
         */
        private val esgotados = CopyOnWriteArrayList<Esgotado>()

        /** Repõe o estado da demo globalmente. */
        internal fun reset() {
            // Dropping memdb and clearing seeded makes the next connect open a fresh database and
            // reseed it.
            memdb?.close()
            memdb = null
            seeded = false
            esgotados.clear()
            tick = 0
        }
    }

    /**
     * obs entries are printed by getSuspensos under the item, each on its own line as tab-indented
     * "*text".
     */
    private class DemoSuspenso(val pending: Pending, val obs: List<String> = emptyList())

    /**
     * Built per instance from the fixed suspended items and passed to every OrdersToPedidos
     * conversion below.
     */
    private val pendingList = OrderUtils.AllPending().apply {
        pending = CopyOnWriteArrayList(DEMO_SUSPENSOS.map { it.pending })
    }

    private val demoCentros = listOf(
        CentroProducao(codigo = 1, descricao = "Cozinha", color = "#E65100"),
        CentroProducao(codigo = 2, descricao = "Bar", color = "#1565C0"),
        CentroProducao(codigo = 3, descricao = "Pizzaria", color = "#2E7D32"),
    )

    private val demoOperators = listOf(
        Operator(codigo = 1, nome = "Ana"),
        Operator(codigo = 2, nome = "Bruno"),
        Operator(codigo = 3, nome = "Carla"),
        Operator(codigo = 4, nome = "Diogo"),
    )

    private val demoUsers = listOf(
        User(nome = "ADMIN", password = Global.md5("")),
        User(nome = "Chefe de Sala", password = Global.md5("1234")),
        User(nome = "Gerente", password = Global.md5("1234")),
    )

    /**
     * Per instance, unlike memdb; connect builds it through getConfigs when it is still null.
     */
    private var staticData: StaticData? = null

    /**
     * Timestamp string in OrderUtils.dateFormat, written alongside every status and centre change.
     */
    private fun now(): String = OrderUtils.dateFormat.format(Date())

    // region connection

    override fun connect(context: Context): Boolean {
        // Stores the application context rather than the caller's, because the database outlives
        // any single instance.
        if (memdb == null) {
            memdb = MemDB(context.applicationContext).also { it.open() }
        }
        // getConfigs also fills the Global centre and zone lists when they are empty, so this must
        // run before any read that filters by Global.SelectedCentros.
        if (staticData == null) getConfigs()
        if (!seeded) {
            seed()
            seeded = true
        }
        // Always reports success; a seeding failure inside MemDB would surface as an exception,
        // not false.
        return true
    }

    /**
     * Reflects only the shared database, so it is true after any instance connected and false
     * after reset.
     */
    override fun isConnected(): Boolean = memdb != null

    /**
     * Server time is simply the device clock in the demo.
     */
    override fun getServerDate(): Date = Date()

    /**
     * Deliberately leaves memdb open; only reset closes it.
     */
    override fun closeConnection() {
        // mantém a BD em memória entre reconexões
    }

    /**
     * Rebuilds StaticData on every call, with ports and table numbers at 0 and the fixed
     * operators, users, centres and zones.
     */
    override fun getConfigs() {
        val sd = StaticData()
        sd.configuration = StaticData.Configuration().apply {
            HttpPort = 0
            LevooRestaurantTable = 0
            LevooTakeawayTable = 0
            LevooDeliveryTable = 0
        }
        sd.operators = CopyOnWriteArrayList(demoOperators)
        sd.users = CopyOnWriteArrayList(demoUsers)
        sd.centers = CopyOnWriteArrayList(demoCentros)
        sd.zones = CopyOnWriteArrayList(getZonas())
        staticData = sd

        // Each Global list is filled only when empty, so a centre selection the user already made
        // survives repeated getConfigs calls.
        if (Global.AllCentros.isEmpty()) Global.AllCentros = CopyOnWriteArrayList(demoCentros)
        if (Global.SelectedCentros.isEmpty()) Global.SelectedCentros = CopyOnWriteArrayList(demoCentros)
        if (Global.AllZonas.isEmpty()) Global.AllZonas = CopyOnWriteArrayList(getZonas())

        // sem ZSROI / SMS / faturação na demo
        Global.ZsroiActive = false
        Global.ZsroiAuthHash = null
        Global.ZsroiInvoiceStatusAvailable = false
        Global.KioskSmsAvailable = false
    }

    override fun forceReload() {}

    /**
     * Always returns true, so the caller refreshes on every poll. For example, the 8th call
     * inserts order 2001 and the 16th inserts 2002.
     */
    override fun hasChanges(allPrinters: Boolean): Boolean {
        tick++
        if (tick % TICKS_PER_NEW_ORDER == 0) {
            try {
                val db = memdb
                // gera pedidos novos até MAX_ACTIVE_ORDERS acima do número inicial
                if (db != null && nextNumero.get() < 2000 + MAX_ACTIVE_ORDERS) {
                    val numero = nextNumero.incrementAndGet()
                    // getAndAdd(100) hands the generator the start of a fresh 100-id block, and
                    // the counter moves past it.
                    val (orders, lines) = MockOrders.generateIncoming(numero, nextLineId.getAndAdd(100), demoCentros.map { it.codigo }, Date())
                    db.insertOrders(orders)
                    db.insertOrderLines(lines)
                    // actualiza o cache de fichas de preparação com as linhas novas
                    Global.PrepSheetCodes = Global.PrepSheetCodes + prepCodesOf(lines)
                }
            } catch (ex: Exception) {
                // Failures are logged and swallowed; the method still returns true and the next
                // multiple of 8 tries again.
                Log.e(TAG, "Error generating incoming demo order", ex)
            }
        }
        return true
    }

    // endregion

    // region seeding

    private fun seed() {
        // Shared by connect, injectMockOrders and clearMockOrders; it wipes all orders first, so
        // status changes made so far are lost.
        val db = memdb ?: return
        db.clearOrders()
        val (orders, lines) = MockOrders.generate(demoCentros.map { it.codigo }, Date(), nextLineId.getAndAdd(10_000))
        db.insertOrders(orders)
        db.insertOrderLines(lines)

        // Replaces the set outright, whereas hasChanges adds to it.
        Global.PrepSheetCodes = prepCodesOf(lines)

        // Resets the sold-out list to exactly these two items, discarding any added through
        // setProdutoEsgotado.
        esgotados.clear()
        esgotados.add(Esgotado(codigo = 9001, descricao = "Polvo à Lagareiro"))
        esgotados.add(Esgotado(codigo = 9002, descricao = "Mousse de Chocolate"))

        Global.log(TAG, "demo semeada: ${orders.size} pedidos, ${lines.size} linhas")
    }

    /**
     * Lines with a null codigo are dropped before the prep-sheet check; duplicates collapse in the
     * set.
     */
    private fun prepCodesOf(lines: List<OrderLine>): Set<Int> =
        lines.mapNotNull { it.codigo }.filter { MockOrders.hasPrepSheet(it) }.toSet()

    // endregion

    // region reads

    private fun impressorasQuery(): String =
        Global.SelectedCentros.joinToString(",") { it.codigo.toString() }

    /**
     * "1=1" matches every row when printers are ignored; null means no centre is selected, and the
     * caller then returns an empty list. Centres 1 and 3 give "pedidosext.impressora IN (1,3)".
     */
    private fun takeAwayFilter(usePrinters: Boolean): String? =
        if (!usePrinters) "1=1"
        else impressorasQuery().ifEmpty { return null }.let { "pedidosext.impressora IN ($it)" }

    override fun getPedidosActivos(): List<Pedido> {
        val db = memdb ?: return emptyList()
        // With no centre selected there is nothing to show, so the query is not run.
        val imp = impressorasQuery().ifEmpty { return emptyList() }
        val orders = db.getActiveOrders(imp) ?: return emptyList()
        return OrderUtils.OrdersToPedidos(orders, pendingList.pending, staticData)
    }

    override fun getPedidosTakeAway(usePrinters: Boolean, groupByMesa: Boolean): List<Pedido> {
        val db = memdb ?: return emptyList()
        val filter = takeAwayFilter(usePrinters) ?: return emptyList()
        val orders = db.getActiveOrdersTK(filter) ?: return emptyList()
        return OrderUtils.OrdersToPedidos(orders, pendingList.pending, staticData)
    }

    override fun getPedidosRecuperar(): List<Pedido> {
        val db = memdb ?: return emptyList()
        val orders = db.getRecoveryOrders(impressorasQuery()) ?: return emptyList()
        return OrderUtils.OrdersToPedidos(orders, pendingList.pending, staticData)
    }

    override fun getPedidosRecuperarTakeAway(): List<Pedido> {
        val db = memdb ?: return emptyList()
        val orders = db.getRecoveryOrdersTK() ?: return emptyList()
        return OrderUtils.OrdersToPedidos(orders, pendingList.pending, staticData)
    }

    /**
     * Converts the whole order and returns its lines; a missing order or failed conversion yields
     * an empty list. updateOrder relies on this to fetch current lines.
     */
    override fun getExtsFromNumero(numero: Int): List<Pedidoext> {
        val db = memdb ?: return emptyList()
        val order = db.getOrder(numero) ?: return emptyList()
        val pedido = OrderUtils.OrderToPedido(order, pendingList.pending, staticData) ?: return emptyList()
        return pedido.pedidosext
    }

    override fun getCentros(): List<CentroProducao> = demoCentros

    /**
     * Builds a new list on each call; getConfigs uses it for both StaticData.zones and
     * Global.AllZonas.
     */
    override fun getZonas(): List<Zona> = listOf(
        Zona(1, "Sala"),
        Zona(2, "Esplanada"),
        Zona(-4, "ZSROI"),
        Zona(-5, "ZSROI DINE-IN"),
        Zona(-6, "ZSROI TAKE-OUT"),
        Zona(-3, "DINE-IN"),
        Zona(-2, "TAKEAWAY"),
        Zona(-1, "DELIVERY"),
        Zona(0, "SEM ZONA"),
    )

    override fun getUtilizadores(): List<User> = demoUsers

    /**
     * Returns copies flagged checked = false. The stored entries are left unchanged.
     */
    override fun getEsgotados(): List<Esgotado> =
        esgotados.map { it.copy(checked = false) }

    /**
     * Chooses the centre filter in three ways. In take-away mode with printers, it matches any
     * selected centre; in take-away mode without printers, it matches everything. Otherwise it
     * matches only the given centro.
     */
    override fun getSuspensos(mesa: Int, lugar: Int, centro: Int): String {
        val centroFilter: (Int?) -> Boolean = if (Global.isTakeAway) {
            if (Global.printersInTakeAway) { imp -> Global.SelectedCentros.any { it.codigo == imp } }
            else { { true } }
        } else { imp -> imp == centro }

        // Drops trailing zeros, so a quantity of 2.0 prints as "2" and 1.5 as "1.5". An item with
        // obs "Sem tomate" prints as "1 Salada Mista\n\t\t*Sem tomate".
        val fmt = DecimalFormat("##.###")
        return DEMO_SUSPENSOS
            .filter { it.pending.mesa == mesa && it.pending.lugar == lugar && centroFilter(it.pending.impressora) }
            .joinToString("\n") { s ->
                fmt.format(s.pending.qtd) + " " + (s.pending.descricao ?: "") +
                    s.obs.joinToString("") { "\n\t\t*$it" }
            }
    }

    /**
     * Prep sheets come straight from the mock data, not from MemDB.
     */
    override fun getPrepSheet(codigo: Int): PrepSheet? = MockOrders.prepSheet(codigo)

    // endregion

    // region writes (geridas localmente, sem rede)

    override fun clearPedidos() { memdb?.clearOrders() }

    /**
     * Only this caller skips terminal lines, so delivered, finished or cancelled lines are not
     * turned back to ready when a whole order is marked.
     */
    override fun setPedidoPronto(numero: Int, impressora: Int) =
        updateOrder(numero, impressora, OrderStatus.READY, true)

    override fun setLinhaPronta(pedidos: List<Pedidoext>) =
        updateLines(pedidos, OrderStatus.READY)

    override fun setPedidoEntregueTakeAway(numero: Int, impressora: Int) =
        updateOrder(numero, impressora, OrderStatus.DELIVERED)

    override fun setLinhaEntregueTakeAway(pedidos: List<Pedidoext>, deliveryStatus: OrderStatus) =
        updateLines(pedidos, deliveryStatus)

    /**
     * These notification hooks do nothing in the demo; the status itself is already written by the
     * matching set or cancel method.
     */
    override fun orderLineDelivered(orderLine: List<Pedidoext>) {}   // inerte na demo

    override fun orderLineReady(orderLine: List<Pedidoext>) {}

    override fun orderLineRecovered(orderLine: List<Pedidoext>) {}

    override fun cancelPedido(numero: Int, impressora: Int) =
        updateOrder(numero, impressora, OrderStatus.CANCELLED_MON)

    override fun cancelLinha(pedidos: List<Pedidoext>) =
        updateLines(pedidos, OrderStatus.CANCELLED_MON)

    override fun orderLineCancelled(orderLine: List<Pedidoext>) {}

    override fun finalizarPedido(numero: Int, impressora: Int) =
        updateOrder(numero, impressora, OrderStatus.FINISHED)

    override fun finalizarLinha(pedidos: List<Pedidoext>) =
        updateLines(pedidos, OrderStatus.FINISHED)

    override fun orderLineFinished(orderLine: List<Pedidoext>) {}

    override fun recuperarPedido(numero: Int, impressora: Int) =
        updateOrder(numero, impressora, OrderStatus.IN_PROGRESS)

    override fun recuperarLinha(pedidos: List<Pedidoext>) =
        updateLines(pedidos, OrderStatus.IN_PROGRESS)

    override fun setLinhaIniciada(pedidos: List<Pedidoext>) =
        updateLines(pedidos, OrderStatus.STARTED_TIMER)

    /**
     * When onlyChecked is false, every line moves. Only the centre and date change; status is left
     * as it was.
     */
    override fun transferirPedido(numero: Int, toImpressora: Int, pedidos: List<Pedidoext>, onlyChecked: Boolean) {
        val db = memdb ?: return
        val date = now()
        pedidos.forEach { linha ->
            if (!onlyChecked || linha.isChecked == true) {
                db.updateImpressoraById(linha.id, toImpressora, date)
            }
        }
    }

    /**
     * Moves every given line regardless of its checked flag.
     */
    override fun transferOrderLine(orderLine: List<Pedidoext>, productionCenterDestiny: Int) {
        val db = memdb ?: return
        val date = now()
        orderLine.forEach { db.updateImpressoraById(it.id, productionCenterDestiny, date) }
    }

    /**
     * impressora 0 means every centre. Matching lines are marked checked because updateLines skips
     * unchecked ones. For an order with lines at centres 1 and 2 and impressora 2, only the
     * centre-2 line changes.
     */
    private fun updateOrder(numero: Int, impressora: Int, status: OrderStatus, skipTerminais: Boolean = false) {
        val terminais = setOf(OrderStatus.DELIVERED, OrderStatus.FINISHED, OrderStatus.CANCELLED_MON, OrderStatus.CANCELLED_POS)
        val linhas = getExtsFromNumero(numero)
        linhas.forEach { linha ->
            if (skipTerminais && terminais.contains(linha.status)) return@forEach
            if (impressora == 0 || linha.impressora == impressora) linha.isChecked = true
        }
        updateLines(linhas, status)
    }

    /**
     * Updates the in-memory line as well as the database row, so the caller's list shows the new
     * status without a reload.
     */
    private fun updateLines(pedidos: List<Pedidoext>, status: OrderStatus) {
        val db = memdb ?: return
        val date = now()
        pedidos.forEach { linha ->
            if (linha.isChecked != true || linha.status == status) return@forEach
            // Informative lines only change when FinishInfoOrderLines is on and the target is
            // FINISHED; every other status leaves them untouched.
            if (linha.tipoCentro == TipoCentro.INFORMATIVO &&
                !(Global.FinishInfoOrderLines && status == OrderStatus.FINISHED)) return@forEach
            linha.status = status
            linha.setStatusUpdated(date)
            db.updateStatusById(linha.id, status.status, date)
            // With grouping by quantity, one displayed line stands for several rows. Its children
            // are updated in the database only, not as objects.
            if (Global.agruparqtd) {
                linha.groupChilds?.forEach { db.updateStatusById(it.id, status.status, date) }
            }
        }
    }

    /**
     * Duplicates by codigo are ignored. The entry goes into the shared list, so every instance
     * sees it until seed resets the list.
     */
    override fun setProdutoEsgotado(pedidos: List<Pedidoext>) {
        pedidos.forEach { linha ->
            if (linha.isChecked == true && esgotados.none { it.codigo == linha.codigo }) {
                esgotados.add(Esgotado(codigo = linha.codigo, descricao = linha.descricao))
            }
        }
    }

    override fun desbloquearEsgotado(esgotados: List<Esgotado>) {
        // Qualified with Companion because the parameter shadows the shared list. Every checked
        // entry's codigo is removed.
        esgotados.filter { it.checked }.forEach { e -> Companion.esgotados.removeAll { it.codigo == e.codigo } }
    }

    /**
     * Writes the quantity directly; it does nothing when not connected.
     */
    override fun setConsumptionQty(id: Int, qty: Double) {
        memdb?.updateQtyByIdCons(id, qty)
    }

    // endregion

    // region sem suporte na demo (kiosk/ZSROI/sms/faturação/mensagens)

    override fun isZsroiIntegrationActive(): Boolean = false
    override fun getZsroiAuthHash(): String? = null
    override fun setZsroiOrderStatus(appOrderId: String?, status: Int) {}
    override fun getZsroiOrder(pickUpCode: String?): ZsroiOrder? = null
    override fun hasKioskSmsSupport(): Boolean = false
    override fun hasZsroiInvoiceStatus(): Boolean = false
    override fun requestZsroiInvoice(appOrderId: String?) {}
    override fun enqueueKioskSmsEvent(numero: Int, evento: String, codigo: String): Boolean = false
    override fun sendMessage(centros: List<Int>, texto: String, origem: String?, terminalId: String): Boolean = false
    override fun getPendingMessages(centros: List<Int>, terminalId: String): List<CentroMessage> = emptyList()
    override fun markMessageRead(mensagemId: String, terminalId: String): Boolean = false
    override fun purgeOldMessages() {}
    override fun listConfigProfiles(): List<ConfigProfile>? = null
    override fun getConfigProfileContent(id: Int): String? = null
    override fun deleteConfigProfile(id: Int): Boolean = false
    override fun saveConfigProfile(nome: String, descricao: String?, conteudo: String, versaoApp: String): Boolean = false

    // endregion

    // region dev: mock (reseedam a BD em memória)

    override fun injectMockOrders() = seed()

    /**
     * Clearing reseeds rather than emptying, so both mock actions leave the same freshly generated
     * set.
     */
    override fun clearMockOrders() = seed()

    // endregion
}
