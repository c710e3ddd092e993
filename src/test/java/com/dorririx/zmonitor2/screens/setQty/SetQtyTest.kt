/*
 * Checks the quantity keypad that the monitor opens for an order's consumption line. Typed keys
 * build the value on the display, OK stores it on that line, and Cancel leaves the stored value
 * unchanged. Each test launches the monitor first so Global.pedidos holds the demo orders. It then
 * opens SetQtyActivity with the id_cons of the first line whose idCons is above zero. The result
 * is read back from Global.pedidos once it reloads, or straight from the repository.
 */
package com.dorririx.zmonitor2.screens.setQty

import android.content.Intent
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.screens.orderDetail.MonitorAppTest
import com.dorririx.zmonitor2.util.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SetQtyTest : MonitorAppTest() {
    /** The consumption line of the demo orders, as the monitor holds it now. */
    private fun consumption(): Pedidoext = Global.pedidos.flatMap { it.pedidosext }.first { it.idCons > 0 }

    /** The keypad as the monitor's NavigateToSetQty opens it for [ext]. */
    private fun keypad(ext: Pedidoext) =
        open(SetQtyActivity::class.java, Intent(app, SetQtyActivity::class.java).putExtra("id_cons", ext.idCons))

    /**
     * Each key is pressed by clicking the node that shows its label, in the order given.
     */
    private fun type(activity: SetQtyActivity, vararg keys: String) = keys.forEach { ComposeScreen.click(activity, it) }

    /** The quantity display sits under the title and its close icon. */
    private fun display(activity: SetQtyActivity) = ComposeScreen.texts(activity)[2]

    @Test
    fun keypadQuantityIsStored() {
        launchMain()
        val ext = consumption()
        val qty = keypad(ext)
        // Before any key is pressed, the display reads "0".
        assertTrue(ComposeScreen.texts(qty).containsAll(listOf(s(R.string.title_activity_set_qty), "0")))
        type(qty, "3", ".", "5")
        ComposeScreen.click(qty, s(R.string.set_ok))
        assertTrue(qty.isFinishing)
        // Storing and reloading happen after the activity finishes, so this polls up to ten
        // rounds. The keys 3, ., 5 must give 3.5.
        assertTrue(ComposeScreen.settleUntil(10) { consumption().qtd == 3.5 })
    }

    @Test
    fun cancelKeepsTheQuantity() {
        launchMain()
        val ext = consumption()
        val qty = keypad(ext)
        type(qty, "7")
        ComposeScreen.click(qty, s(R.string.set_cancel))
        assertTrue(qty.isFinishing)
        ComposeScreen.settle(2)
        // The repository is read directly so the check is against the stored line. A delta of 0.0
        // requires exactly the original value.
        assertEquals(ext.qtd, RepositoryFactory.getInstance(app).getExtsFromNumero(ext.numero).first { it.id == ext.id }.qtd, 0.0)
    }

    @Test
    fun keysBuildOnlyWellFormedQuantities() {
        launchMain()
        val qty = keypad(consumption())
        // Leading zeros are dropped: 0, 0, 7 shows 7.
        type(qty, "0", "0", "7")
        assertEquals("7", display(qty))
        // A second point is ignored, so ., ., 5 after 7 shows 7.5.
        type(qty, ".", ".", "5")
        assertEquals("7.5", display(qty))
        // C clears the display back to 0.
        type(qty, "C")
        assertEquals("0", display(qty))
        // A point typed on 0 keeps the zero, giving 0.2.
        type(qty, ".", "2")
        assertEquals("0.2", display(qty))
    }
}
