/*
 * Robolectric tests of the order detail screen, mostly reached as a user would. Each test starts
 * the monitor, taps a card, takes the Intent that tap recorded and builds OrderDetailActivity from
 * it. It then presses buttons, keys or dialog entries and checks the result in Global.pedidos, the
 * repository, the monitor's cards or the latest toast. Prefs set before the detail opens decide
 * which actions it offers, so they are always set first. Dialog contents are read from the latest
 * ShadowDialog's window, because those dialogs are not part of the activity's own node tree.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.navigation.Screen
import com.dorririx.zmonitor2.navigation.ZsMonitorNavGraph
import com.dorririx.zmonitor2.screens.unlockProducts.UnlockProductsActivity
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.KeyPress
import com.dorririx.zmonitor2.util.KeyboardCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class OrderDetailTest : MonitorAppTest() {
    /**
     * Set by tapFirstCard or by a test before use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var order: Pedido

    /** Starts the monitor and opens the first order's detail from its card. */
    private fun openFromMonitor(): OrderDetailActivity {
        launchMain()
        return tapFirstCard()
    }

    /** Taps the first order's card and opens the detail from the Intent the tap started. */
    private fun tapFirstCard(): OrderDetailActivity {
        // The click below picks the first "#" text on the monitor, and the header assertions
        // compare the detail with this order, so both must refer to the same first order.
        order = Global.pedidos.first()
        ComposeScreen.click(main, ComposeScreen.texts(main).first { it.startsWith("#") })
        // Robolectric only records the started Intent, so the detail activity is built and set up
        // here from that Intent.
        return start(shadowOf(main).nextStartedActivity)
    }

    /**
     * Runs the activity through create, start and resume with the given extras, as
     * MonitorAppTest.open does.
     */
    private fun start(intent: Intent) = open(OrderDetailActivity::class.java, intent)

    /** The extras the monitor's NavigateToOrderDetail puts in its Intent. */
    private fun orderIntent(p: Pedido) = Intent(app, OrderDetailActivity::class.java)
        .putExtra("pedidonum", p.numero).putExtra("pedidoimpressora", p.impressora).putExtra("mesa", p.mesa)
        .putExtra("lugar", p.lugar).putExtra("emp", p.nomeEmpregado).putExtra("obs", p.observacoes)
        .putExtra("waitingForFinalization", false).putExtra("groupActions", false)

    /** The detail closes after its action and the monitor polls again. */
    private fun closes(detail: Activity) = ComposeScreen.settleUntil(10) { detail.isFinishing }.also { ComposeScreen.settle(2) }

    /** The monitor's current copy of the line [id]. */
    private fun line(id: Int) = Global.pedidos.flatMap { p -> p.pedidosext.map { p to it } }.firstOrNull { it.second.id == id }

    /**
     * One entry per toggleable node, in tree order; the select-all test expects the select-all box
     * first, then one box per line in pedidosext order.
     */
    private fun checks(activity: Activity) = ComposeScreen.nodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.ToggleableState) }

    /**
     * Sends both down and up so handlers acting on either edge see a full press; the settle lets
     * the resulting state change recompose.
     */
    private fun key(activity: Activity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        ComposeScreen.settle(1)
    }

    /** Semantics nodes of the dialog shown last (Compose dialogs have their own window). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun dialogNodes(): List<SemanticsNode> {
        // Stops at the first Compose root on each branch; views that are neither a root nor a
        // group add nothing.
        fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        // A dismissed dialog gives an empty list, so after OK the dialog's texts no longer show
        // up.
        val decor = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: return emptyList()
        // Laying out first makes the semantics match the current state without waiting for a
        // frame; unmerged nodes keep each Text separate.
        return roots(decor).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
    }

    /**
     * Only the Text property is read, so content descriptions never match; a node without text
     * yields an empty list.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun dialogTexts() = dialogNodes().flatMap { it.texts() }

    /**
     * Matches the node's own text or a direct child's by exact equality; throws
     * NoSuchElementException when no clickable node in the dialog shows it.
     */
    private fun clickInDialog(text: String) {
        dialogNodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && (n.children + n).any { text in it.texts() } }
            .config[SemanticsActions.OnClick].action?.invoke()
        ComposeScreen.settle(1)
    }

    @Test
    fun cardOpensTheDetailWithTheOrdersHeaderAndLines() {
        val detail = openFromMonitor()
        // These are the extras the monitor put in the Intent, read back from the detail's own
        // intent.
        with(detail.intent) {
            assertEquals(order.numero, getIntExtra("pedidonum", 0))
            assertEquals(order.impressora, getIntExtra("pedidoimpressora", 0))
            assertEquals(order.mesa, getIntExtra("mesa", 0))
            assertEquals(order.nomeEmpregado, getStringExtra("emp"))
        }
        val texts = ComposeScreen.texts(detail)
        // The header combines the order number and the employee name in one text, so it is matched
        // by its start and end.
        assertTrue(texts.any { it.startsWith("${s(R.string.RequestNr)} #${order.numero} ") && it.endsWith(order.nomeEmpregado) })
        assertTrue(texts.any { it.contains(order.nomeCliente) })
        order.pedidosext.forEach { assertTrue(texts.contains(it.descricao)) }
        assertTrue(texts.containsAll(listOf(s(R.string.btnLinesReady), s(R.string.ServiceReady), s(R.string.btnDeleteOrder))))
        ComposeScreen.click(detail, s(R.string.GoBack))
        assertTrue(detail.isFinishing)
    }

    @Test
    fun orderDetailRouteOpensTheDetailWithTheOrderNumber() {
        launchMain()
        val numero = Global.pedidos.first().numero
        lateinit var nav: NavHostController
        // Replaces the monitor's content with the nav graph so the test holds the
        // NavHostController and can navigate by route.
        main.setContent { nav = rememberNavController(); ZsMonitorNavGraph(nav) }
        ComposeScreen.settle(1)
        // The OrderDetail route starts an activity instead of showing a composable, which the
        // recorded Intent below confirms.
        nav.navigate(Screen.OrderDetail.createRoute(numero))
        ComposeScreen.settle(1)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, intent.component?.className)
        assertTrue(ComposeScreen.texts(start(intent)).any { it.startsWith("${s(R.string.RequestNr)} #$numero ") })
    }

    @Test
    fun readOnlyOffersNoActionsAndWaitingForFinalizationOnlyClears() {
        prefs.set(Prefs.readOnly, true)
        val readOnly = openFromMonitor()
        val texts = ComposeScreen.texts(readOnly)
        listOf(R.string.btnLinesReady, R.string.ServiceReady, R.string.btnDeleteOrder, R.string.SelectAllNone)
            .forEach { assertFalse(texts.contains(s(it))) }
        // Same extras as the read-only detail, with waitingForFinalization switched on; in this
        // mode ClearRequests is the only action.
        val waiting = ComposeScreen.texts(start(Intent(readOnly.intent).putExtra("waitingForFinalization", true)))
        assertTrue(waiting.contains(s(R.string.ClearRequests)))
        assertFalse(waiting.contains(s(R.string.btnLinesReady)))
    }

    @Test
    fun takeAwayDeliversAndPrintsTheSummaryWithoutASelection() {
        prefs.set(Prefs.takeAway, true)
        val detail = openFromMonitor()
        assertTrue(ComposeScreen.texts(detail).containsAll(listOf(s(R.string.btnLineDelivered), s(R.string.btnPedDelivered))))
        // Printing the summary needs no selected line and still closes the detail.
        ComposeScreen.click(detail, s(R.string.printSummary))
        assertTrue(closes(detail))
    }

    @Test
    fun selectedLineGoesReadyAndLeavesTheMonitor() {
        val detail = openFromMonitor()
        val ext = order.pedidosext.first()
        // Tapping a line's description toggles its selection.
        ComposeScreen.click(detail, ext.descricao!!)
        ComposeScreen.click(detail, s(R.string.btnLinesReady))
        assertTrue(closes(detail))
        // The readied line leaves the monitor's copy, while the order stays because it still has
        // other lines.
        assertNull(line(ext.id))
        assertTrue(Global.pedidos.any { it.numero == order.numero })
    }

    @Test
    fun startProductionStartsTheSelectedLine() {
        prefs.set(Prefs.initLine, true)
        val detail = openFromMonitor()
        val ext = order.pedidosext.first()
        ComposeScreen.click(detail, ext.descricao!!)
        ComposeScreen.click(detail, s(R.string.btnStartLines))
        assertTrue(closes(detail))
        // With initLine on, the started line stays on the monitor with the STARTED_TIMER status.
        assertEquals(OrderStatus.STARTED_TIMER, line(ext.id)?.second?.status)
    }

    @Test
    fun nothingSelectedSaysSoAndChangesNothing() {
        val detail = openFromMonitor()
        // Each action with nothing selected opens the NoItemsSelected dialog, which OK dismisses
        // before the next action is tried.
        for (action in listOf(R.string.btnLinesReady, R.string.btnCancelLines, R.string.titleTransferir)) {
            ComposeScreen.click(detail, s(action))
            assertTrue(dialogTexts().contains(s(R.string.NoItemsSelected)))
            clickInDialog(s(R.string.ok))
        }
        // Gives the monitor time to poll, so the unchanged status below is read after a refresh.
        ComposeScreen.settle(2)
        assertFalse(detail.isFinishing)
        assertEquals(OrderStatus.IN_PROGRESS, line(order.pedidosext.first().id)?.second?.status)
    }

    @Test
    fun selectAllChecksOnlyOpenLinesAndASecondTapClearsThem() {
        launchMain()
        // An order with a delivered line next to an open one.
        order = Global.pedidos.first { p -> p.pedidosext.any { it.status == OrderStatus.DELIVERED } && p.pedidosext.size > 1 }
        val detail = start(orderIntent(order))
        ComposeScreen.click(detail, s(R.string.SelectAllNone))
        val open = order.pedidosext.map { it.status != OrderStatus.DELIVERED }
        // The leading true is the select-all box itself. For example, lines [IN_PROGRESS,
        // DELIVERED] give [true, true, false]: delivered lines stay unchecked.
        assertEquals(listOf(true) + open, checks(detail).map { it == ToggleableState.On })
        ComposeScreen.click(detail, s(R.string.SelectAllNone))
        assertTrue(checks(detail).all { it == ToggleableState.Off })
    }

    @Test
    fun withoutAllowCancelLineNothingIsCancelled() {
        prefs.set(Prefs.allowCancelLine, false)
        val detail = openFromMonitor()
        // With allowCancelLine off, the cancel button is hidden and deleting the whole order is
        // refused with a toast.
        assertFalse(ComposeScreen.texts(detail).contains(s(R.string.btnCancelLines)))
        ComposeScreen.click(detail, s(R.string.btnDeleteOrder))
        assertEquals("Sem permissão para executar esta operação.", ShadowToast.getTextOfLatestToast())
        ComposeScreen.settle(2)
        assertFalse(detail.isFinishing)
        assertEquals(OrderStatus.IN_PROGRESS, line(order.pedidosext.first().id)?.second?.status)
    }

    @Test
    fun soldOutProductShowsInUnlockProducts() {
        prefs.set(Prefs.enableEsgotados, true)
        val detail = openFromMonitor()
        val ext = order.pedidosext.first()
        ComposeScreen.click(detail, ext.descricao!!)
        ComposeScreen.click(detail, s(R.string.btnSoldOut))
        assertTrue(closes(detail))
        // The product sold out from the detail must be listed by the monitor's unlock screen.
        ComposeScreen.click(main, s(R.string.action_unlock))
        val unlock = open(UnlockProductsActivity::class.java, shadowOf(main).nextStartedActivity)
        // Lets the unlock screen load its list before its texts are read.
        ComposeScreen.settle(1)
        assertTrue(ComposeScreen.texts(unlock).contains(ext.descricao))
    }

    @Test
    fun transferMovesTheSelectedLineToThePickedCentre() {
        val detail = openFromMonitor()
        val ext = order.pedidosext.first()
        ComposeScreen.click(detail, ext.descricao!!)
        ComposeScreen.click(detail, s(R.string.titleTransferir))
        val target = Global.AllCentros.first { it.codigo != order.impressora }
        // The picker must list every centre except the order's own, so a line is never transferred
        // to the centre it is already on.
        val others = Global.AllCentros.filter { it.codigo != order.impressora }.map { it.descricao }
        assertTrue(dialogTexts().containsAll(others))
        assertFalse(dialogTexts().contains(Global.AllCentros.first { it.codigo == order.impressora }.descricao))
        clickInDialog(target.descricao!!)
        assertTrue(closes(detail))
        // line() pairs the line with the order that holds it, so .first.impressora is the centre
        // the line moved to.
        assertEquals(target.codigo, line(ext.id)?.first?.impressora)
    }

    @Test
    fun cancelledOrderWaitsForFinalizationThenLeavesTheMonitor() {
        prefs.set(Prefs.showCancelledUntilDismissed, true)
        var detail = openFromMonitor()
        val card = "#${order.numero}"
        // An order can show more than one card with the same number, so cards are counted rather
        // than checked for presence.
        val cards = ComposeScreen.texts(main).count { it == card }
        ComposeScreen.click(detail, s(R.string.btnDeleteOrder))
        assertTrue(closes(detail))
        // With showCancelledUntilDismissed on, the deleted order keeps its card until it is
        // cleared.
        assertEquals(cards, ComposeScreen.texts(main).count { it == card })
        ComposeScreen.click(main, card)
        detail = start(shadowOf(main).nextStartedActivity)
        assertTrue(detail.intent.getBooleanExtra("waitingForFinalization", false))
        ComposeScreen.click(detail, s(R.string.ClearRequests))
        assertTrue(closes(detail))
        // Clearing removes exactly one card: an order shown on two cards keeps one.
        assertEquals(cards - 1, ComposeScreen.texts(main).count { it == card })
    }

    @Test
    fun serviceReadyTakesTheOrderOffTheMonitor() {
        val detail = openFromMonitor()
        ComposeScreen.click(detail, s(R.string.ServiceReady))
        assertTrue(closes(detail))
        // Only the order's entry for this centre must be gone; the same number on another centre
        // may remain.
        assertTrue(Global.pedidos.none { it.numero == order.numero && it.impressora == order.impressora })
    }

    @Test
    fun groupActionsTakeEveryOrderOfTheTableAndItsChildLines() {
        prefs.set(Prefs.groupBy, 1)
        prefs.set(Prefs.tableGroupActions, true)
        launchMain()
        // A table product with its extras ordered to other centres.
        val lines = Global.pedidos.flatMap { it.pedidosext }
        // A table line (mesa > 0) that other lines name as their parent through parentId == ID2.
        val parent = lines.first { p -> p.mesa > 0 && lines.any { it.parentId == p.ID2 } }
        order = Global.pedidos.first { parent in it.pedidosext }
        // With groupBy set, the grid can place the order below the visible area, so the test
        // scrolls to it.
        assertTrue(scrollTo("#${order.numero}"))
        ComposeScreen.click(main, "#${order.numero}")
        val detail = start(shadowOf(main).nextStartedActivity)
        assertTrue(detail.intent.getBooleanExtra("groupActions", false))
        ComposeScreen.click(detail, parent.descricao!!)
        // Selecting the parent also checks each child line. For example, a product with two extras
        // gives 1 + 2 = 3 boxes On.
        assertEquals(1 + lines.count { it.parentId == parent.ID2 }, checks(detail).count { it == ToggleableState.On })
        ComposeScreen.click(detail, s(R.string.ServiceReady))
        assertTrue(closes(detail))
        // Group actions remove every order at the same table and seat, not just the one opened.
        assertTrue(Global.pedidos.none { it.mesa == order.mesa && it.lugar == order.lugar })
    }

    @Test
    fun keyboardReadiesTheFocusedLineAndCancelsItOnASecondDeleteOnly() {
        prefs.set(Prefs.keyboardNavigation, true)
        var detail = openFromMonitor()
        // DPAD_DOWN moves focus onto the first line, and ENTER readies the focused line.
        key(detail, KeyEvent.KEYCODE_DPAD_DOWN)
        key(detail, KeyEvent.KEYCODE_ENTER)
        assertTrue(closes(detail))
        assertNull(line(order.pedidosext.first().id))
        // Delete arms the focused line; a second press within 3 s cancels it, after the arm expired it arms again.
        detail = tapFirstCard()
        key(detail, KeyEvent.KEYCODE_DPAD_DOWN)
        key(detail, KeyEvent.KEYCODE_FORWARD_DEL)
        // Waits longer than the 3 s arm window, so the next Delete only arms again and leaves the
        // detail open.
        Thread.sleep(3100)
        ComposeScreen.settle(4)
        key(detail, KeyEvent.KEYCODE_FORWARD_DEL)
        ComposeScreen.settle(1)
        assertFalse(detail.isFinishing)
        key(detail, KeyEvent.KEYCODE_FORWARD_DEL)
        assertTrue(closes(detail))
        // The cancelled status is read from the repository's stored line rather than from the
        // monitor's copy.
        assertEquals(OrderStatus.CANCELLED_MON, RepositoryFactory.getInstance(app).getExtsFromNumero(order.numero).first { it.id == order.pedidosext.first().id }.status)
    }

    @Test
    fun keysMapToDetailActionsAndHeldActionKeysFireOnce() {
        // repeat marks an auto-repeated key, as sent while a key is held down.
        val press = { c: KeyboardCommand, repeat: Boolean -> KeyPress(c, repeat).toOrderDetailAction() }
        assertEquals(OrderDetailAction.MoveLineFocus(-1), press(KeyboardCommand.LEFT, true))
        assertEquals(OrderDetailAction.MoveLineFocus(1), press(KeyboardCommand.RIGHT, true))
        assertEquals(OrderDetailAction.CancelFocusedLine, press(KeyboardCommand.DELETE, false))
        assertEquals(OrderDetailAction.GoBack, press(KeyboardCommand.DETAIL, false))
        // CONFIRM and SOLD_OUT map to null when repeated, so holding either fires it only once,
        // while focus moves map even on repeat.
        assertNull(press(KeyboardCommand.CONFIRM, true))
        assertNull(press(KeyboardCommand.SOLD_OUT, true))
    }
}
