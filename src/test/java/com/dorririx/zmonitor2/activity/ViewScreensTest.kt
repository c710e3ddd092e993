/*
 * Drives the View-based screens end to end against the demo repository under Robolectric. Each
 * test starts through startMonitor, which sets preference flags, grants permissions, fakes a
 * network, launches LauncherActivity and builds the activity it started, then waits for orders and
 * an online status. The helpers click views, links, dialog buttons and menu items, then settle the
 * looper. Checks read back either Global.pedidos, which the monitor's polling refreshes, or the
 * repository directly. Changes made in the repository reach the screen only on a later polling
 * tick, hence the repeated settleUntil.
 */
package com.dorririx.zmonitor2.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.preference.Preference
import android.preference.PreferenceFragment
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen.online
import com.dorririx.zmonitor2.ComposeScreen.settle
import com.dorririx.zmonitor2.ComposeScreen.settleUntil
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.activity.action.DesbloquearProdutosActivity
import com.dorririx.zmonitor2.activity.action.PedidoDetalheActivity
import com.dorririx.zmonitor2.activity.action.RecuperarPedidosActivity
import com.dorririx.zmonitor2.activity.action.ResumoPedidosActivity
import com.dorririx.zmonitor2.activity.monitor.MonitorRecyclerActivity
import com.dorririx.zmonitor2.activity.settings.PrinterPreferenceActivity
import com.dorririx.zmonitor2.adapter.SingleOrderRecyclerViewAdapter
import com.dorririx.zmonitor2.adapter.TableGroupRecyclerViewAdapter
import com.dorririx.zmonitor2.db.DemoRepository
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.screens.customerOrder.CustomerOrdersActivity
import com.dorririx.zmonitor2.screens.selectCentros.SelectCentrosActivity
import com.dorririx.zmonitor2.screens.setQty.SetQtyActivity
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.view.HorizontalListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/** The View-based screens, started as the host starts them: LauncherActivity, then the monitor it opens, in demo mode. */
@Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
class ViewScreensTest : AppTest() {
    /**
     * Fetched on each use rather than stored, so it follows whatever instance the factory holds at
     * that moment.
     */
    private val repo get() = RepositoryFactory.getInstance(app)

    private fun startMonitor(vararg flags: String): MonitorRecyclerActivity {
        // Resetting again gives each test the seeded demo orders, whatever ran before it.
        DemoRepository.reset()
        // commit writes synchronously, so the flags are in place before the launcher reads them.
        prefs.edit().apply { flags.forEach { putBoolean(it, true) } }.commit()
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_NETWORK_STATE)
        online(app)
        // The launcher does not show the monitor itself; next() builds the monitor from the intent
        // the launcher recorded.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val monitor = next(launcher, MonitorRecyclerActivity::class.java)
        // Waits up to the default 20 s for both loaded orders and a status label beginning with
        // the Online string.
        assertTrue(settleUntil { Global.pedidos.isNotEmpty() && status(monitor).startsWith(app.getString(R.string.Online)) })
        return monitor
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity consumes the recorded intent, so each call reads the next start.
        // Building with that same intent passes its extras to the new activity.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle(1) }
    }

    /**
     * The status label lives in the action bar's custom view, not in the content view.
     */
    private fun status(monitor: AppCompatActivity) =
        monitor.supportActionBar!!.customView.findViewById<TextView>(R.id.lblStatus)!!.text.toString()

    /**
     * Texts are collected depth-first in child order; buttons and checkboxes count because they
     * are TextViews.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the menu of the first ActionMenuView found, so items can be triggered without
     * opening the overflow.
     */
    private fun menu(v: View): Menu? = when (v) {
        is ActionMenuView -> v.menu
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { menu(v.getChildAt(it)) }
        else -> null
    }

    private fun choose(monitor: Activity, item: Int) {
        // performIdentifierAction runs the item as if the user chose it, overflow items included.
        menu(monitor.window.decorView)!!.performIdentifierAction(item, 0)
        settle(1)
    }

    private fun cards(monitor: Activity) = monitor.findViewById<RecyclerView>(R.id.recyclerView)!!

    /** The card at [position] and the order it shows. */
    private fun card(monitor: Activity, position: Int = 0): Pair<SingleOrderRecyclerViewAdapter.ViewHolder, Pedido> {
        // Scrolling first and settling makes the RecyclerView bind a holder for that position.
        // Without it findViewHolderForAdapterPosition can return null and the cast fails.
        cards(monitor).scrollToPosition(position)
        settle(1)
        return cards(monitor).findViewHolderForAdapterPosition(position) as SingleOrderRecyclerViewAdapter.ViewHolder to
            (cards(monitor).adapter as SingleOrderRecyclerViewAdapter).getItem(position)
    }

    /** Taps the first link in [text] whose text starts with [prefix]. */
    private fun clickSpan(text: TextView, prefix: String) {
        val spanned = text.text as Spanned
        // Spans are matched by the text they cover; first throws if no link starts with the
        // prefix.
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
            .first { spanned.substring(spanned.getSpanStart(it), spanned.getSpanEnd(it)).startsWith(prefix) }.onClick(text)
        settle(1)
    }

    private fun press(which: Int) {
        // A screen may show either a framework or an AppCompat alert dialog; both take the
        // DialogInterface button constants.
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(which)
            is androidx.appcompat.app.AlertDialog -> d.getButton(which)
            else -> error("no dialog: $d")
        }.performClick()
        settle(1)
    }

    private fun pickFirst() {
        // Chooses entry 0 of the latest framework alert dialog's list.
        shadowOf((ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView).performItemClick(0)
        settle(1)
    }

    /**
     * Matches on both number and impressora, so an order with the same number on another
     * impressora does not count.
     */
    private fun shown(p: Pedido) = Global.pedidos.any { it.numero == p.numero && it.impressora == p.impressora }

    /**
     * Line id to status, read from the repository rather than from the screen.
     */
    private fun statuses(numero: Int) = repo.getExtsFromNumero(numero).associate { it.id to it.status }

    @Test
    fun monitorShowsTheDemoOrdersWithItsStatusAndMenuAndFollowsChanges() {
        val monitor = startMonitor()
        val first = Global.pedidos.first()
        assertTrue(texts(cards(monitor)).contains("#${first.numero}"))
        assertEquals(Global.pedidos.size, cards(monitor).adapter!!.itemCount)
        val menu = menu(monitor.window.decorView)!!
        // With no flags set, exactly these five items are visible, in this order; items hidden by
        // the filter do not count.
        assertEquals(listOf(R.id.action_resumo, R.id.action_desbloquear, R.id.action_recuperar, R.id.action_clear, R.id.action_settings),
            (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId })
        // Polling follows the repository: a delivered order leaves the grid, a recovered one comes back.
        repo.setPedidoEntregueTakeAway(first.numero, first.impressora)
        // The grid changes only after a later polling tick has read the repository.
        assertTrue(settleUntil { !shown(first) })
        repo.recuperarPedido(first.numero, first.impressora)
        assertTrue(settleUntil { shown(first) })
    }

    @Test
    fun aRestartDuringATickKeepsOnePollingLoopAndDestroyEndsIt() {
        val monitor = startMonitor()
        val ticks = AtomicInteger()
        val real = monitor.DB
        // Each call to connect is counted as one polling tick; every call, connect included, is
        // forwarded unchanged to the real repository.
        monitor.DB = Proxy.newProxyInstance(IRepository::class.java.classLoader, arrayOf(IRepository::class.java)) { _, m, args ->
            if (m.name == "connect") ticks.incrementAndGet()
            m.invoke(real, *(args ?: emptyArray()))
        } as IRepository
        // The next tick waits on the executor while the monitor comes back to the front.
        fun duringATick(action: () -> Unit) {
            val gate = CountDownLatch(1)
            // A task waiting on the latch blocks the serial executor, so the next tick queues
            // behind it and the action happens while that tick is pending.
            RepositoryManager.serialExecutor.execute { gate.await() }
            settle(2)
            action()
            settle(1)
            gate.countDown()
            settle(1)
            // Ticks counted before the gate opened are discarded, so only the next 5 s are
            // measured.
            ticks.set(0)
            settle(5)
        }
        duringATick { monitor.startAutoRefresh() }
        // The test treats 3..6 ticks in 5 s as a single loop, with slack for timing; a second loop
        // running alongside would raise the count.
        assertTrue("${ticks.get()} ticks in 5 s", ticks.get() in 3..6)
        duringATick { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(monitor) }
        // After destroy no tick runs, not even the one queued while destroy happened.
        assertEquals(0, ticks.get())
    }

    @Test
    fun groupedByTableEachTableIsOneCardHoldingItsOrders() {
        // Written before startMonitor so the monitor builds the grouped adapter from the start.
        prefs.edit().putString("prefGroupBy", "1").commit()
        val monitor = startMonitor()
        // Expected cards: orders with a table are keyed by mesa/lugar; an order with mesa 0 keys
        // itself by numero/impressora. Example: two orders at mesa 3 lugar 1 plus order 2001 on
        // impressora 1 give "3/1" and "2001/1", which makes two cards.
        val tables = Global.pedidos.map { if (it.mesa > 0) "${it.mesa}/${it.lugar}" else "${it.numero}/${it.impressora}" }.distinct()
        assertTrue(cards(monitor).adapter is TableGroupRecyclerViewAdapter)
        assertEquals(tables.size, cards(monitor).adapter!!.itemCount)
        // Each group card nests its own RecyclerView holding that group's orders.
        val inner = cards(monitor).getChildAt(0).findViewById<RecyclerView>(R.id.orderRecyclerView)!!
        assertTrue(texts(inner).contains("#${Global.pedidos.first().numero}"))
    }

    @Test
    fun cardsMarkReadyCancelTransferLineReadyAskTheQuantityAndOpenTheDetail() {
        val monitor = startMonitor("prefShowPedidoOptions", "prefLineTimer")
        // Each step takes the card at position 0; the ready and cancel steps wait until their
        // order has left the grid, so the next card() shows a different order.
        val (first, ready) = card(monitor)
        first.btReady.performClick()
        assertTrue(settleUntil { !shown(ready) })
        val (second, cancelled) = card(monitor)
        second.btCancel.performClick()
        assertTrue(settleUntil { !shown(cancelled) })
        // Only the ids of lines the card showed are checked, and every one of them must be
        // CANCELLED_MON.
        assertTrue(statuses(cancelled.numero).filterKeys { id -> cancelled.pedidosext.any { it.id == id } }.values.all { it == OrderStatus.CANCELLED_MON })
        val (third, moved) = card(monitor)
        third.btTransfer.performClick()
        settle(1)
        // The check expects the dialog's first entry to be the first centre other than the order's
        // own impressora.
        val to = Global.AllCentros.first { it.codigo != moved.impressora }
        pickFirst()
        assertTrue(settleUntil { repo.getExtsFromNumero(moved.numero).first { it.id == moved.pedidosext[0].id }.impressora == to.codigo })
        // A line's timer marks that line ready.
        val (fourth, order) = card(monitor)
        val readyBefore = statuses(order.numero).values.count { it == OrderStatus.READY }
        clickSpan(fourth.pedidoProducts, " ")
        // The READY count must grow by exactly one, so one link marks a single line and not the
        // whole order.
        assertTrue(settleUntil { statuses(order.numero).values.count { it == OrderStatus.READY } == readyBefore + 1 })
        val (fifth, shownOrder) = card(monitor)
        fifth.pedidoProducts.performClick()
        // Tapping the product text starts the detail screen with the order number in "pedidonum".
        val detail = shadowOf(monitor).nextStartedActivity
        assertEquals(PedidoDetalheActivity::class.java.name, detail.component?.className)
        assertEquals(shownOrder.numero, detail.getIntExtra("pedidonum", 0))
        // A consignment line whose quantity is not known yet shows "?", which asks for it.
        RepositoryManager.setConsumptionQty(app, 77001, 0.0)
        // Waits until polling has brought the zero quantity into Global.pedidos before looking for
        // its card.
        assertTrue(settleUntil { Global.pedidos.any { p -> p.pedidosext.any { it.idCons == 77001 && it.qtdCons == 0.0 } } })
        // The card index is taken from Global.pedidos, which assumes the adapter keeps the same
        // order.
        clickSpan(card(monitor, Global.pedidos.indexOfFirst { p -> p.pedidosext.any { it.idCons == 77001 } }).first.pedidoProducts, "?")
        val qty = shadowOf(monitor).nextStartedActivity
        assertEquals(SetQtyActivity::class.java.name, qty.component?.className)
        assertEquals(77001, qty.getIntExtra("id_cons", 0))
    }

    @Test
    fun orderDetailSelectsLinesAndMarksThemReadySoldOutTransfersAndCancels() {
        val monitor = startMonitor("prefEnableEsgotados")
        lateinit var order: Pedido
        // Each call opens the detail for the card at position 0 and records that card's order in
        // order, so the later checks refer to the order actually opened.
        fun detail(): PedidoDetalheActivity {
            val (shown, ped) = card(monitor)
            order = ped
            shown.pedidoProducts.performClick()
            return next(monitor, PedidoDetalheActivity::class.java)
        }
        // The select-all checkbox is tapped unless selectAll is false. button7 raises a list
        // dialog that pickFirst answers. Each action is expected to close the detail screen.
        fun run(screen: PedidoDetalheActivity, button: Int, selectAll: Boolean = true) {
            if (selectAll) screen.findViewById<CheckBox>(R.id.checkall)!!.performClick()
            screen.findViewById<Button>(button)!!.performClick()
            settle(1)
            if (button == R.id.button7) pickFirst()
            assertTrue(settleUntil { screen.isFinishing })
        }
        var screen = detail()
        assertTrue(screen.title.contains("#${order.numero}"))
        screen.findViewById<ListView>(R.id.listView1)!!.getChildAt(0).performClick()
        run(screen, R.id.button3, selectAll = false)
        assertTrue(settleUntil { statuses(order.numero)[order.pedidosext[0].id] == OrderStatus.READY })
        screen = detail()
        val line = order.pedidosext[0]
        // The product must not be sold out beforehand, or the later check would pass on its own.
        assertFalse(repo.getEsgotados().any { it.codigo == line.codigo })
        run(screen, R.id.button5)
        assertTrue(settleUntil { repo.getEsgotados().any { it.codigo == line.codigo } })
        screen = detail()
        run(screen, R.id.button7)
        assertTrue(settleUntil { repo.getExtsFromNumero(order.numero).first { it.id == order.pedidosext[0].id }.impressora != order.impressora })
        screen = detail()
        run(screen, R.id.button2)
        assertTrue(settleUntil { statuses(order.numero)[order.pedidosext[0].id] == OrderStatus.CANCELLED_MON })
    }

    @Test
    fun takeAwayDetailPrintsTheOrderOnThePrinter() = ServerSocket(0).use { printer ->
        prefs.edit().putString("prefPrintDeviceType", "2").putString("prefTCPPrintDevice", "127.0.0.1:${printer.localPort}").commit()
        val monitor = startMonitor("prefTakeAway", "prefPrintEnable")
        // The take-away monitor also starts a customer screen; that intent is consumed here so
        // that next() reads the detail's intent.
        shadowOf(monitor).nextStartedActivity // the customer screen the take-away monitor opens
        val (shown, order) = card(monitor)
        shown.pedidoProducts.performClick()
        val screen = next(monitor, PedidoDetalheActivity::class.java)
        screen.findViewById<Button>(R.id.button7)!!.apply { assertEquals(app.getString(R.string.printSummary), text) }.performClick()
        // accept waits up to 20 s. readBytes reads until the app closes the connection. ISO-8859-1
        // maps every byte to one character, so any bytes can be searched as text.
        printer.soTimeout = 20000
        val printed = printer.accept().use { String(it.getInputStream().readBytes(), Charsets.ISO_8859_1) }
        assertTrue(printed, printed.contains(app.getString(R.string.printOrderNumber, "${order.numero}")))
        assertTrue(settleUntil { screen.isFinishing })
    }

    @Test
    fun summaryFiltersByCentreAndAge_unlockFreesSoldOutProducts_recoverBringsBackACancelledOrder() {
        val monitor = startMonitor()
        choose(monitor, R.id.action_resumo)
        val summary = next(monitor, ResumoPedidosActivity::class.java)
        val sums = summary.findViewById<ListView>(R.id.sumList)!!
        val centres = summary.findViewById<HorizontalListView>(R.id.listViewCentros)!!
        // The row count with every centre shown is the baseline for both filters.
        val all = sums.adapter.count
        assertTrue(texts(centres).containsAll(listOf("Todos", Global.AllCentros[0].descricao)))
        centres.performItemClick(centres.getChildAt(1), 1, 0)
        settle(1)
        assertTrue(sums.adapter.count in 1 until all)
        summary.findViewById<View>(R.id.filterRecent5)!!.performClick()
        settle(1)
        assertTrue(sums.adapter.count in 1 until all)
        summary.findViewById<Button>(R.id.button6)!!.performClick()
        assertTrue(summary.isFinishing)

        choose(monitor, R.id.action_desbloquear)
        // The unlock screen is started later, not during the menu click, so the test waits for its
        // intent.
        assertTrue(settleUntil { shadowOf(monitor).peekNextStartedActivity() != null })
        val unlock = next(monitor, DesbloquearProdutosActivity::class.java)
        val soldOut = repo.getEsgotados().map { it.descricao }
        assertTrue(texts(unlock.findViewById(R.id.listView1)!!).containsAll(soldOut))
        unlock.findViewById<ListView>(R.id.listView1)!!.getChildAt(0).performClick()
        unlock.findViewById<Button>(R.id.button5)!!.performClick()
        // Unlocking the first row must leave the earlier sold-out list minus its first entry, so
        // the rows follow the repository's order.
        assertTrue(settleUntil { unlock.isFinishing && repo.getEsgotados().map { it.descricao } == soldOut.drop(1) })

        val cancelled = Global.pedidos[0]
        repo.cancelPedido(cancelled.numero, cancelled.impressora)
        assertTrue(settleUntil { !shown(cancelled) })
        choose(monitor, R.id.action_recuperar)
        val recover = next(monitor, RecuperarPedidosActivity::class.java)
        assertTrue(settleUntil { recover.findViewById<ListView>(R.id.listEliminados)!!.adapter?.isEmpty == false })
        // btnCompletos flips to child 1; btnEliminados then brings back the list of deleted
        // orders.
        recover.findViewById<Button>(R.id.btnCompletos)!!.performClick()
        assertEquals(1, recover.findViewById<android.widget.ViewFlipper>(R.id.flipper)!!.displayedChild)
        recover.findViewById<Button>(R.id.btnEliminados)!!.performClick()
        val deleted = recover.findViewById<ListView>(R.id.listEliminados)!!
        settle(1)
        // The trailing space keeps an order such as #200 from matching a row for #2001.
        assertTrue(texts(deleted)[0].startsWith("#${cancelled.numero} "))
        shadowOf(deleted).performItemClick(0)
        settle(1)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(settleUntil { recover.isFinishing && shown(cancelled) })
    }

    @Test
    fun summaryKeepsACommentedLineApartFromAPlainLineOfTheSameProductAfterIt() {
        // The list is put straight into Global.pedidos, with no monitor or polling, so the summary
        // reads only these two lines.
        Global.isTakeAway = false
        fun line(id: Int, comment: String?) = Pedidoext().apply {
            ID2 = id; codigo = 5; descricao = "Sopa"; qtd = 1.0; comentario = comment; impressora = 1; status = OrderStatus.IN_PROGRESS
        }
        Global.pedidos = CopyOnWriteArrayList(listOf(Pedido().apply { pedidosext = arrayListOf(line(1, "sem sal"), line(2, null)) }))
        val sums = Robolectric.buildActivity(ResumoPedidosActivity::class.java).setup().get().findViewById<ListView>(R.id.sumList)!!
        settle(1)
        // Rows are per product and comment: the commented line keeps its comment in brackets on a
        // second line, and the plain line after it stays a separate row instead of being added
        // into it.
        assertEquals(listOf("1   Sopa\n    [ sem sal ]", "1   Sopa"), (0 until sums.adapter.count).map { sums.adapter.getItem(it) })
    }

    @Test
    fun menuOpensSettingsAfterLoginCentresCustomerScreenClearsAndRestarts() {
        val monitor = startMonitor("prefAllowChangeCentros")
        // Selecting production centres is available only with prefAllowChangeCentros set.
        choose(monitor, R.id.action_selectProduction)
        assertEquals(SelectCentrosActivity::class.java.name, shadowOf(monitor).nextStartedActivity.component?.className)
        choose(monitor, R.id.action_settings)
        // The login dialog appears after a delay; its login button is pressed with the fields left
        // as they are.
        assertTrue(settleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnLogin) != null })
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnLogin)!!.performClick()
        val settings = shadowOf(monitor).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        // Back from the settings, the monitor takes their changes: in take-away it opens the customer screen.
        prefs.edit().putBoolean("prefTakeAway", true).commit()
        // The monitor gets RESULT_OK as if it were coming back from settings, after prefTakeAway
        // has been changed behind it.
        shadowOf(monitor).receiveResult(settings, Activity.RESULT_OK, null)
        settle(1)
        assertEquals(CustomerOrdersActivity::class.java.name, shadowOf(monitor).nextStartedActivity.component?.className)
        choose(monitor, R.id.action_openClientMonitor)
        assertEquals(CustomerOrdersActivity::class.java.name, shadowOf(monitor).nextStartedActivity.component?.className)
        val before = Global.pedidos.toList()
        choose(monitor, R.id.action_clear)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(settleUntil { before.none { shown(it) } })
        // Tapping the action bar's custom view raises a confirmation. Confirming starts an intent
        // whose "phoenix_restart_intents" list holds exactly one intent, aimed at
        // LauncherActivity.
        monitor.supportActionBar!!.customView.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        val restart = shadowOf(monitor).nextStartedActivity.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!
        assertEquals(LauncherActivity::class.java.name, restart.single().component?.className)
    }

    @Test
    fun printerPreferencesEditASecondaryPrinterAndReturnItsKey() {
        // No monitor runs in this test, so the repository is connected by hand before the screen
        // reads it.
        repo.connect(app)
        val screen = Robolectric.buildActivity(PrinterPreferenceActivity::class.java,
            Intent(app, PrinterPreferenceActivity::class.java).putExtra("key", "127.0.0.1")).setup().get()
        val list = (screen.fragmentManager.findFragmentById(R.id.fragContainer) as PreferenceFragment).view!!.findViewById<ListView>(android.R.id.list)!!
        fun tap(key: String) {
            val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Preference).key == key }
            // getChildAt(pos) assumes the child index equals the adapter position, which holds
            // while the list is at its top.
            list.performItemClick(list.getChildAt(pos), pos, list.adapter.getItemId(pos))
            settle(1)
        }
        assertFalse(prefs.getBoolean("prefSecondaryPrintEnable", false))
        tap("prefSecondaryPrintEnable")
        assertTrue(prefs.getBoolean("prefSecondaryPrintEnable", false))
        tap("prefSecondaryPrinterCentroSelector")
        pickFirst()
        press(DialogInterface.BUTTON_POSITIVE)
        // The chosen centres are stored as a set of their codes in string form.
        assertEquals(setOf(Global.AllCentros[0].codigo.toString()), prefs.getStringSet("prefSecondaryPrinterCentros", null))
        // The confirm button is found by its label; single() fails if there are none or several.
        val ok = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, app.getString(R.string.actionConfirmAddPrinter), View.FIND_VIEWS_WITH_TEXT) }
        ok.single().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("127.0.0.1", shadowOf(screen).resultIntent.getStringExtra("key"))
    }
}
