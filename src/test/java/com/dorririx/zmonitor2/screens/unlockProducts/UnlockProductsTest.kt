/*
 * Robolectric tests of the product-unlock screen against the sold-out list held by
 * RepositoryFactory's repository. The first test opens the screen through the main activity's
 * unlock action, checks one of two sold-out products and expects only that one to leave the list.
 * The second test drives UnlockProductsViewModel directly to show that an empty selection or a
 * read-only model unlocks nothing.
 */
package com.dorririx.zmonitor2.screens.unlockProducts

import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.screens.orderDetail.MonitorAppTest
import com.dorririx.zmonitor2.screens.settings.Windows
import com.dorririx.zmonitor2.screens.unlockProducts.UnlockProductsViewModel.UnlockResult
import com.dorririx.zmonitor2.util.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class UnlockProductsTest : MonitorAppTest() {
    @Test
    fun unlockFromTheMonitorRemovesOnlyTheCheckedProducts() {
        val main = launchMain()
        ComposeScreen.click(main, app.getString(R.string.action_unlock))
        val unlock = Robolectric.buildActivity(UnlockProductsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        ComposeScreen.settle(1)
        val repo = RepositoryFactory.getInstance(app)
        val (first, second) = repo.getEsgotados()
        assertTrue(ComposeScreen.texts(unlock).containsAll(listOf(first.descricao, second.descricao)))
        // With nothing checked the unlock button is disabled.
        assertFalse(Windows.enabled(Windows.clickable("Desbloquear")))
        ComposeScreen.click(unlock, first.descricao!!)
        ComposeScreen.click(unlock, "Desbloquear")
        assertTrue(unlock.isFinishing)
        // The activity finishing does not mean the database write is done, so the list is polled
        // until it holds only the second product.
        assertTrue(ComposeScreen.settleUntil(5) { repo.getEsgotados().map { it.codigo } == listOf(second.codigo) })
    }

    @Test
    fun noSelectionOrReadOnlyUnlocksNothing() {
        val repo = RepositoryFactory.getInstance(app).apply { connect(app) }
        // Seeds Global.esgotados from the database because this test does not launch the main
        // screen.
        Global.esgotados = CopyOnWriteArrayList(repo.getEsgotados())
        assertEquals(UnlockResult.NO_SELECTION, UnlockProductsViewModel(app).unlockChecked())
        Global.ReadOnly = true
        val readOnly = UnlockProductsViewModel(app).apply { toggleAll() }
        // ReadOnly is switched back off before unlockChecked, yet READ_ONLY is still expected, so
        // the model keeps the flag it saw when built or toggled.
        Global.ReadOnly = false
        assertEquals(UnlockResult.READ_ONLY, readOnly.unlockChecked())
        ComposeScreen.settle(1)
        // Both refused calls left the database as it was: after a settle both sold-out products
        // are still listed.
        assertEquals(2, repo.getEsgotados().size)
    }
}
