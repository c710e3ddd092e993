/*
 * Checks that a first launch starts on the monitor in demo mode and that the first order in the
 * global list is one the repository still reports as active, shown on screen as its number after
 * "#".
 */
package com.dorririx.zmonitor2

import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.util.Global
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun freshInstallStartsOnTheMonitorWithTheDemoOrders() {
        val activity = ComposeScreen.launchMain(app)
        val texts = ComposeScreen.texts(activity)
        assertTrue(texts.contains("DEMO"))
        // The grid shows the repository's orders as the view model sorted them.
        val shown = Global.pedidos.first()
        // Matched by number only, since the view model may reorder or copy the repository's
        // orders.
        assertTrue(RepositoryFactory.getInstance(app).getPedidosActivos().any { it.numero == shown.numero })
        assertTrue(texts.contains("#${shown.numero}"))
    }
}
