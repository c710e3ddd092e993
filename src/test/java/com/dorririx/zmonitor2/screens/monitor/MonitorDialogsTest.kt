/*
 * Drives the monitor screen's dialogs end to end under Robolectric and Compose. Each test sets
 * preferences, calls launch(), clicks visible labels, and then checks dialog texts, the next
 * started activity, the latest toast or Global.pedidos. The launch, click, type, until and card
 * helpers come from MonitorTest. Several checks wait with until() because the dialogs show data
 * that the monitor loads or polls asynchronously. One test replaces the monitor's view model
 * through Koin so that a repository delegating to DemoRepository can serve a pending message.
 */
package com.dorririx.zmonitor2.screens.monitor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.db.DemoRepository
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.model.CentroMessage
import com.dorririx.zmonitor2.screens.customerOrder.CustomerOrdersActivity
import com.dorririx.zmonitor2.screens.orderSummary.OrderSummaryActivity
import com.dorririx.zmonitor2.screens.selectCentros.SelectCentrosActivity
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.screens.unlockProducts.UnlockProductsActivity
import com.dorririx.zmonitor2.util.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.android.ext.koin.androidApplication
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MonitorDialogsTest : MonitorTest() {

    /**
     * Gives the class name of the next activity the monitor started, or null if it started none.
     * Robolectric removes each intent from its queue as it is read, so consecutive calls see
     * consecutive starts.
     */
    private fun started(): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * A wrong password keeps the login dialog open with the invalid-login text and starts nothing.
     * The right password for the chosen user starts SettingsActivity.
     */
    @Test
    fun settingsOpenOnlyAfterALoginWithTheUsersPassword() {
        launch()
        click(string(R.string.action_settings))
        assertTrue(string(R.string.emplogintitle) in dialogTexts())
        // The users come from the repository; "Gerente" has the password 1234.
        assertTrue(clickFirst { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "ADMIN" })
        click("Gerente")
        // 4321 is not Gerente's password, so the next OK must be refused.
        type("4321")
        click(string(R.string.emploginok))
        assertTrue(string(R.string.emploginivalid) in dialogTexts())
        // A refused login must not open settings or any other screen.
        assertNull(started())
        type("1234")
        click(string(R.string.emploginok))
        assertEquals(SettingsActivity::class.java.name, started())
    }

    /**
     * With the supervisor PIN set to 1234, a single digit 9 is refused. The full 1234 opens the
     * recover list, and picking #103 puts that order back among the live ones.
     */
    @Test
    fun recoverDialogAsksTheSupervisorPinThenBringsAnOrderBack() {
        prefs.set(Prefs.supervisorPin, "1234")
        launch()
        // Order 103 has every line ready, so it left the monitor and can be recovered.
        assertTrue(Global.pedidos.none { it.numero == 103 })
        click(string(R.string.actionRecuperar))
        // The PIN pad is driven by its key labels: one digit, then OK.
        for (k in listOf("9", string(R.string.buttonOk))) click(k)
        assertTrue(string(R.string.supervisorPinWrong) in dialogTexts())
        for (k in listOf("1", "2", "3", "4", string(R.string.buttonOk))) click(k)
        // Waits until the recover dialog reports that its load has completed, because the list of
        // recoverable orders arrives asynchronously.
        assertTrue(until { string(R.string.recoverStatusCompleted) in dialogTexts() })
        // Types the order number, then picks the entry labelled with it.
        type("103")
        click("#103")
        click(string(R.string.ok))
        assertTrue(until { Global.pedidos.any { it.numero == 103 } })
    }

    /**
     * Card 101's "3 suspensos" line opens the suspended-items dialog with its product and note. A
     * line's info mark opens that product's prep sheet. Each dialog closes with its own button.
     */
    @Test
    fun prepSheetAndSuspendedItemsOpenFromTheCardLines() {
        prefs.set(Prefs.showDeliveryOnTop, false)
        launch()
        click("3 suspensos", card(101))
        assertTrue(until { dialogTexts().containsAll(listOf(string(R.string.suspendedTitle), "2 Bacalhau à Brás", "Sem tomate")) })
        click(string(R.string.ok))
        assertFalse(string(R.string.suspendedTitle) in texts())
        // Searches the first eight orders for one with a prep-sheet line. It keeps it only if it
        // is the first Global.pedidos entry with its number, because card(numero) finds that first
        // entry, and other entries can share the number under another centre.
        val order = Global.pedidos.take(8).first { p -> p.pedidosext.any { it.hasPrepSheet } && Global.pedidos.first { it.numero == p.numero } === p }
        // Clicks the info mark inside that order's card, not in any other card.
        click(" \u2139", card(order.numero))
        val product = order.pedidosext.first { it.hasPrepSheet }.descricao!!.trim()
        assertTrue(until { dialogTexts().containsAll(listOf(product, "Temperar e deixar repousar")) })
        click(string(R.string.cancel))
        assertFalse("Temperar e deixar repousar" in texts())
    }

    /**
     * Goes through the whole new-message flow: choose the "Bar" destination, go next, type the
     * text, send. In the demo this ends with the failure toast and the send dialog closed.
     */
    @Test
    fun aMessageToOtherCentresFailsInDemoMode() {
        prefs.set(Prefs.allowSendMessages, true)
        launch()
        click(string(R.string.messageNew))
        click("Bar")
        click(string(R.string.messageNext))
        type("Falta gelo")
        click(string(R.string.messageSend))
        // The demo has no server to carry messages: the send fails and says so.
        assertTrue(until { ShadowToast.getTextOfLatestToast() == string(R.string.messageSendFailed) })
        // The send dialog has closed even though the send failed.
        assertFalse(string(R.string.messageSend) in texts())
    }

    /**
     * A message from the repository stays on screen through extra frames and polls. After OK it is
     * marked read exactly once, by its id.
     */
    @Test
    fun anIncomingMessageStaysUntilConfirmedRead() {
        // Collects the ids passed to markMessageRead.
        val read = mutableListOf<String>()
        // Every IRepository call goes to a fresh DemoRepository, except the two overridden below.
        val server = object : IRepository by DemoRepository() {
            override fun getPendingMessages(centros: List<Int>, terminalId: String) =
                if (read.isEmpty()) listOf(CentroMessage("m1", "Falta gelo", "Bar")) else emptyList()
            override fun markMessageRead(mensagemId: String, terminalId: String) = read.add(mensagemId)
        }
        // Replaces the MonitorViewModel factory so that the launched monitor takes its repository
        // from server.
        loadKoinModules(module { factory { MonitorViewModel(androidApplication(), get(), repositoryProvider = { server }) } })
        launch()
        assertTrue(until { "Falta gelo" in dialogTexts() })
        // Runs four more frames. The message must still be showing afterwards, so neither time nor
        // polling dismisses it.
        ComposeScreen.settle(4)
        assertTrue("Falta gelo" in dialogTexts())
        click(string(R.string.ok))
        assertTrue(until { "Falta gelo" !in texts() })
        // OK marks only m1 as read, and only once.
        assertEquals(listOf("m1"), read)
    }

    /**
     * With the summary panel allowed, the summary action toggles a panel in place, beside the
     * order cards, rather than opening a screen. A second press hides it again.
     */
    @Test
    fun summaryPanelTogglesBesideTheOrders() {
        prefs.set(Prefs.showSummaryPanel, true)
        launch()
        assertFalse(string(R.string.printSummary) in texts())
        click(string(R.string.action_resumo))
        assertTrue(until { string(R.string.printSummary) in texts() } && cardsShown().isNotEmpty())
        click(string(R.string.action_resumo))
        assertFalse(string(R.string.printSummary) in texts())
    }

    /**
     * Outside take-away, the kitchen bar has no customer-monitor action. Each of its three actions
     * starts its own activity, read back in order through started().
     */
    @Test
    fun kitchenTopBarActionsOpenTheirScreens() {
        prefs.set(Prefs.allowChangeCentros, true)
        launch()
        assertFalse(string(R.string.ClientMonitor) in texts())
        click(string(R.string.SelectProduction))
        assertEquals(SelectCentrosActivity::class.java.name, started())
        click(string(R.string.action_unlock))
        assertEquals(UnlockProductsActivity::class.java.name, started())
        click(string(R.string.action_resumo))
        assertEquals(OrderSummaryActivity::class.java.name, started())
    }

    /**
     * In take-away the summary and production-selection actions are absent, even with centre
     * changes allowed, and the customer monitor action opens CustomerOrdersActivity.
     */
    @Test
    fun takeAwayTopBarOffersTheCustomerScreen() {
        prefs.set(Prefs.takeAway, true); prefs.set(Prefs.allowChangeCentros, true)
        launch()
        assertFalse(texts().any { it == string(R.string.action_resumo) || it == string(R.string.SelectProduction) })
        click(string(R.string.ClientMonitor))
        assertEquals(CustomerOrdersActivity::class.java.name, started())
    }
}
