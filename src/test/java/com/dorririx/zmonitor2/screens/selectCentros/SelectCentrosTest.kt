/*
 * Drives the production-centre and zone pickers under Robolectric. The monitor starts the picker,
 * the test clicks choices, and OK finishes the picker and writes the choice to prefs as JSON. The
 * monitor's order list is then checked against that choice. The third test calls
 * buildCentroSelection, selectedCentrosToSave and buildZonaSelection directly, with no activity,
 * to pin down row order, selection flags and colour carry-over. State passes between steps through
 * prefs and Global's lists, so each test sets the Global fields it relies on before it builds a
 * screen.
 */
package com.dorririx.zmonitor2.screens.selectCentros

import android.app.Activity
import android.content.Intent
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.TopCurCentros
import com.dorririx.zmonitor2.model.TopCurZonas
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.screens.orderDetail.MonitorAppTest
import com.dorririx.zmonitor2.util.Global
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class SelectCentrosTest : MonitorAppTest() {

    @Test
    fun chosenCentresAreSavedAndTheMonitorThenShowsOnlyTheirOrders() {
        // The flag is set before launchMain so the monitor is built with it already on.
        prefs.set(Prefs.allowChangeCentros, true)
        val main = launchMain()
        ComposeScreen.click(main, app.getString(R.string.SelectProduction))
        // nextStartedActivity pops the intent the click started. The same intent builds the picker
        // and is later passed to receiveResult, which ties the result to this request.
        val request = shadowOf(main).nextStartedActivity
        val select = Robolectric.buildActivity(SelectCentrosActivity::class.java, request).setup().get()
        // One settle round lets the picker's first composition load its rows before the texts are
        // read.
        ComposeScreen.settle(1)
        assertTrue(ComposeScreen.texts(select).containsAll(listOf("Cozinha", "Bar", "Pizzaria")))
        ComposeScreen.click(select, "Bar")
        ComposeScreen.click(select, "Pizzaria")
        ComposeScreen.click(select, app.getString(R.string.ok))
        assertTrue(select.isFinishing)
        // Clicking Bar and Pizzaria toggles them. All three start selected because no choice is
        // saved, so the saved JSON keeps only centre 1.
        assertEquals(listOf(1), Gson().fromJson(prefs[Prefs.selectedCentros], TopCurCentros::class.java).centros!!.map { it.codigo })
        // Back on the monitor it reloads the saved choice.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        // Three rounds give the reload triggered by the result time to refill Global.pedidos.
        // Every order left must belong to printer 1, the saved centre.
        ComposeScreen.settle(3)
        assertTrue(Global.pedidos.isNotEmpty() && Global.pedidos.all { it.impressora == 1 })
    }

    @Test
    fun chosenZonesAreSavedAndReadBackByTheMonitorAtItsStart() {
        // The zone picker lists Global.AllZonas, so it is filled from the repository before the
        // activity is built.
        Global.AllZonas = CopyOnWriteArrayList(RepositoryFactory.getInstance(app).getZonas())
        val zonas = Robolectric.buildActivity(SelectZonasActivity::class.java, Intent(app, SelectZonasActivity::class.java)).setup().get()
        ComposeScreen.settle(1)
        assertTrue(ComposeScreen.texts(zonas).containsAll(Global.AllZonas.map { it.descricao }))
        // Clicking zone 0 toggles it, and the saved list must then leave it out.
        ComposeScreen.click(zonas, Global.AllZonas.first { it.codigo == 0 }.descricao!!)
        ComposeScreen.click(zonas, app.getString(R.string.ok))
        assertTrue(zonas.isFinishing)
        assertTrue(Gson().fromJson(prefs[Prefs.selectedZonas], TopCurZonas::class.java).zonas!!.none { it.codigo == 0 })
        // Emptying the in-memory selection makes the new launchMain take the zones from the saved
        // pref instead.
        Global.SelectedZonas = CopyOnWriteArrayList()
        launchMain()
        assertTrue(Global.pedidos.isNotEmpty() && Global.pedidos.none { it.zona == 0 })
    }

    @Test
    fun savedChoiceIsListedFirstWithItsColourAndNoSavedChoiceSelectsAll() {
        val all = listOf(CentroProducao(codigo = 1, descricao = "Cozinha"), CentroProducao(codigo = 2, descricao = "Bar"), CentroProducao(codigo = 3, descricao = "Pizzaria"))
        // With an empty saved list, every centre comes back selected.
        assertTrue(buildCentroSelection(all, emptyList()).all { it.selected })
        val listed = buildCentroSelection(all, listOf(CentroProducao(codigo = 3, color = "#123456", selected = true)))
        // Saved centres come first and selected; the rest follow in input order, unselected. Saved
        // [3] over [1, 2, 3] gives 3, 1, 2.
        assertEquals(listOf(3 to true, 1 to false, 2 to false), listed.map { it.codigo to it.selected })
        // The colour comes from the saved entry, since the full list has none.
        assertEquals("#123456", listed[0].color)
        // Centre 3 is fed in twice, and the result holds it once, so duplicates are dropped along
        // with unselected rows.
        assertEquals(listOf(3), selectedCentrosToSave(listed + listed[0]).map { it.codigo })
        // Zones are not moved to the front: input 2, 1 comes out as 1, 2. Zone 2 is selected and
        // takes the saved colour.
        val zonas = buildZonaSelection(listOf(Zona(2, "Esplanada"), Zona(1, "Sala")), listOf(Zona(2, "", "#00FF00", true)))
        assertEquals(listOf(1 to false, 2 to true), zonas.map { it.codigo to it.selected })
        assertEquals("#00FF00", zonas[1].color)
    }
}
