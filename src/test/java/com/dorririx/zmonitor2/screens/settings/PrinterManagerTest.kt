/*
 * Exercises the secondary-printer list in two ways. One test uses the dialogs of
 * PrinterManagerActivity through Windows clicks; the other calls PrinterManagerViewModel directly.
 * Both read the result from the secondaryPrinters pref, which saved() parses with Gson as an array
 * of PrinterConfig. The UI test replaces Global.AllCentros with a single centre and restores it in
 * finally, because the global outlives the test.
 */
package com.dorririx.zmonitor2.screens.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.PrinterConfig
import com.dorririx.zmonitor2.util.Global
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Secondary network printers per production centre, from Settings › Printing › Secondary printers. */
class PrinterManagerTest : AppTest() {
    private fun s(id: Int) = app.getString(id)
    /**
     * An empty list after a delete still parses, so the pref holds a JSON array even then.
     */
    private fun saved() = Gson().fromJson(prefs[Prefs.secondaryPrinters], Array<PrinterConfig>::class.java).toList()

    @Test
    fun addEditAndRemoveAPrinterForACentre() {
        val centros = Global.AllCentros
        // With one centre, the centre dialog offers only Cozinha, and printer rows are labelled
        // with the address followed by (Cozinha).
        Global.AllCentros = listOf(CentroProducao(codigo = 3, descricao = "Cozinha"))
        try {
            Robolectric.buildActivity(PrinterManagerActivity::class.java).setup()
            Windows.click(s(R.string.actionAddPrinter))
            Windows.type("127.0.0.1")
            // A new printer has no centre yet, so its centre row reads "Sem Centro".
            Windows.click(s(R.string.pref_secondary_printers_centros) + ": Sem Centro")
            Windows.click("Cozinha")
            Windows.click(s(R.string.ok))
            Windows.click(s(R.string.actionConfirmAddPrinter))
            assertEquals("127.0.0.1", saved().single().IPAddress)
            // Centre codes are stored as strings, so centre 3 is saved as "3".
            assertEquals(setOf("3"), saved().single().centrosProd)

            Windows.click("127.0.0.1 (Cozinha)")
            // Index 1 is the second text field of the edit dialog, after the address field.
            Windows.type("8", index = 1)
            Windows.click(s(R.string.actionConfirmAddPrinter))
            assertEquals(8, saved().single().linesCut)

            val row = Windows.clickable("127.0.0.1 (Cozinha)")
            // The row's first clickable child acts as delete, and the only printer must be gone.
            Windows.act(row.children.first { it.config.getOrNull(SemanticsActions.OnClick) != null })
            assertTrue(saved().isEmpty())
        } finally {
            Global.AllCentros = centros
        }
    }

    @Test
    fun aNewPrinterOnAListedAddressReplacesItAndBadEntriesAreIgnored() {
        // A malformed pref must load as an empty list instead of throwing.
        prefs.edit().putString(Prefs.secondaryPrinters.key, "{broken").commit()
        val vm = PrinterManagerViewModel(app, prefs)
        assertTrue(vm.uiState.value.printers.isEmpty())
        // Two saves at the same address leave one printer, and the later linesCut of 2 wins.
        for (lines in 1..2) {
            vm.addPrinter()
            vm.savePrinter(PrinterConfig().apply { IPAddress = "127.0.0.1"; linesCut = lines })
        }
        assertEquals(2, saved().single().linesCut)
        // With no centres, the description ends with "(sem centros)".
        assertEquals("127.0.0.1 (sem centros)", vm.uiState.value.printers.single().description)
        // Index 5 is past the only printer, so edit opens nothing and delete removes nothing.
        vm.editPrinter(5)
        assertNull(vm.uiState.value.editingPrinter)
        vm.deletePrinter(5)
        assertEquals(1, saved().size)
    }
}
