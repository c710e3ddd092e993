/*
 * Walks one settings profile through save, overwrite, import and delete on the server that
 * SqlServer.start brings up, all through SettingsViewModel. listed() dismisses any open picker,
 * runs a request and waits until the view model publishes a profilePicker, then returns its
 * profiles. saved() reads the rows straight from zsmonitor_configs. numCols changes before each
 * step, so each stage can be told apart by the value it stores or restores.
 */
package com.dorririx.zmonitor2.screens.settings

import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.db.SqlServer
import com.dorririx.zmonitor2.model.ConfigProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settings profiles kept on the SQL Server stand-in, through the Settings screen's view model. */
class SqlProfilesTest : AppTest() {
    @Test
    fun profilesAreSavedListedImportedOverwrittenAndDeletedOnTheServer() {
        SqlServer.start(app)
        val vm = SettingsViewModel(app, prefs, SettingsBackupService(app, prefs))
        // The server is started first because profile availability depends on reaching it.
        assertTrue(vm.areProfilesAvailable())
        fun listed(open: () -> Unit): List<ConfigProfile> {
            vm.dismissProfilePicker()
            open()
            // settleUntil is used because the list loads from the server off the main thread.
            assertTrue(ComposeScreen.settleUntil { vm.uiState.value.profilePicker != null })
            return vm.uiState.value.profilePicker!!.profiles
        }
        fun saved() = SqlServer.rows("SELECT nome, descricao FROM zsmonitor_configs")

        prefs.set(Prefs.numCols, 4)
        // No profile exists yet, so the save picker lists none, and a new one is named.
        assertEquals(emptyList<ConfigProfile>(), listed(vm::requestSaveProfile))
        vm.startNamingProfile()
        vm.onNewProfileName("Cozinha", "4 colunas")
        // Each row reads as name and description joined, for example "Cozinha 4 colunas".
        assertTrue(ComposeScreen.settleUntil { saved() == listOf("Cozinha 4 colunas") })

        prefs.set(Prefs.numCols, 6)
        // Choosing the existing profile in the save picker leads to an overwrite, which also
        // replaces its description.
        vm.onProfileChosen(listed(vm::requestSaveProfile).single())
        vm.confirmOverwriteProfile("6 colunas")
        assertTrue(ComposeScreen.settleUntil { saved() == listOf("Cozinha 6 colunas") })

        prefs.set(Prefs.numCols, 2)
        vm.onProfileChosen(listed(vm::requestImportProfile).single { it.nome == "Cozinha" })
        // Importing restores numCols 6 from the overwritten profile over the local value of 2.
        assertTrue(ComposeScreen.settleUntil { prefs[Prefs.numCols] == 6 })

        vm.requestDeleteProfile(listed(vm::requestImportProfile).single())
        // A delete needs the request followed by the confirmation.
        vm.confirmDeleteProfile()
        assertTrue(ComposeScreen.settleUntil { saved().isEmpty() })
    }
}
