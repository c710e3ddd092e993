/*
 * Opens SettingsActivity under Robolectric and drives it like a user, through Windows clicks on
 * tagged categories. Each test then checks the prefs the rest of the app reads. A category is
 * entered by its Settings_Cat_ tag and left with back(), which sends a back press and lets Compose
 * settle. A picker started for a result is answered by answer(): it pops the started intent,
 * checks its action and delivers the result. Some tests call SettingsViewModel or KeyBindings
 * directly to pin down rules the UI does not show. Global state a test changes, such as
 * MockDataMode and the application locales, is reset in finally blocks.
 */
package com.dorririx.zmonitor2.screens.settings

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.activity.MainActivity
import com.dorririx.zmonitor2.config.BoolPref
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.db.DemoRepository
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.screens.selectCentros.SelectCentrosActivity
import com.dorririx.zmonitor2.theme.ThemeMode
import com.dorririx.zmonitor2.theme.ZsThemeController
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.KeyBindings
import com.dorririx.zmonitor2.util.KeyboardCommand
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Settings as the monitor opens it after login: SettingsActivity, clicked as a user does. */
class SettingsTest : AppTest() {
    /**
     * Format arguments are passed on to getString; pref_keyConflict uses one for the command
     * label.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * One settle round after setup ensures the first composition exists before Windows reads
     * nodes.
     */
    private fun open(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { ComposeScreen.settle(1) }

    private fun SettingsActivity.back() { onBackPressedDispatcher.onBackPressed(); ComposeScreen.settle(1) }

    private fun category(id: String) = Windows.clickTag("Settings_Cat_$id")

    /** Answers the document/ringtone picker the screen just started. */
    private fun SettingsActivity.answer(action: String, data: Intent) {
        // Popping the intent from the shadow's queue means each started picker is answered exactly
        // once.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // The result is matched to the started intent, so it reaches the launcher that started the
        // picker.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, data)
        ComposeScreen.settle(1)
    }

    @Test
    fun everyCategoryOpensAndItsItemsWriteThePrefsTheAppReads() {
        val a = open()
        for (id in listOf("connection", "production", "printing", "cards", "grid", "sounds", "takeaway", "system", "backup", "diagnostics")) {
            category(id)
            // tagged throws when no node carries the section tag, so this proves each category
            // opened its own section.
            Windows.tagged("Settings_Section_$id")
            a.back()
        }
        listOf<Triple<String, Int, BoolPref>>(
            Triple("printing", R.string.pref_PrintClientData, Prefs.printClientData),
            Triple("cards", R.string.pref_LineTimer, Prefs.lineTimer),
            Triple("grid", R.string.pref_ShowOnlyToday, Prefs.showOnlyToday),
            Triple("sounds", R.string.pref_BeepReady, Prefs.beepReady),
            Triple("takeaway", R.string.pref_takeAwayMode, Prefs.takeAway),
            Triple("system", R.string.pref_ReadOnly, Prefs.readOnly),
        ).forEach { (id, title, pref) ->
            category(id)
            // The value is read first, so the check holds whatever the default is: one click must
            // flip it. The title doubles as the failure message.
            val was = prefs[pref]
            Windows.click(s(title))
            assertEquals(s(title), !was, prefs[pref])
            a.back()
        }
        category("grid")
        Windows.click(s(R.string.pref_num_cols))
        // The column count is offered as text. Clicking "3" must store the Int 3, and the summary
        // then shows it.
        Windows.click("3")
        assertEquals(3, prefs[Prefs.numCols])
        assertTrue("3" in Windows.texts())
    }

    @Test
    fun connectionResetsAndInjectsTheDemoOrdersThenSwitchesToSqlServerAndTestsTheDatabase() {
        val a = open()
        category("connection")
        Windows.click(s(R.string.pref_demoModeReset))
        // The reset finishes in the background, so its toast is polled for up to ten rounds.
        assertTrue(ComposeScreen.settleUntil(10) { ShadowToast.getTextOfLatestToast() == s(R.string.pref_demoModeResetDone) })
        // Demo mode: the SQL Server block does not open.
        assertTrue(runCatching { Windows.clickable(s(R.string.pref_webservice)) }.isFailure)
        a.back()
        category("diagnostics")
        try {
            Windows.click("Injetar pedidos de teste")
            assertTrue(ComposeScreen.settleUntil(10) { ShadowToast.getTextOfLatestToast() == "Pedidos de teste injetados — volte ao monitor" })
            Windows.click("Limpar dados de teste")
            assertTrue(ComposeScreen.settleUntil(10) { ShadowToast.getTextOfLatestToast() == "Dados de teste limpos" })
        } finally {
            // Reset in finally so a failed step cannot leave mock data on for later tests.
            Global.MockDataMode = false
        }
        a.back()
        category("connection")

        Windows.click(s(R.string.pref_connectionModeTitle))
        Windows.click("SQL Server")
        // Choosing SQL Server stores connection mode "2".
        assertEquals("2", prefs[Prefs.connectionMode])
        Windows.click(s(R.string.pref_webservice))
        Windows.click(s(R.string.pref_hostname_summary))
        Windows.type("127.0.0.1")
        Windows.click(s(R.string.ok))
        assertEquals("127.0.0.1", prefs[Prefs.hostname])
        Windows.click(s(R.string.pref_databasetest))
        // Either toast passes. The test only needs the connection check to finish within thirty
        // rounds.
        assertTrue(ComposeScreen.settleUntil(30) { ShadowToast.getTextOfLatestToast() in listOf("Ligação com sucesso!", "Falha na ligação!") })
    }

    @Test
    fun demoResetAfterLeavingSqlServerModeResetsTheDemo() {
        open()
        category("connection")
        Windows.click(s(R.string.pref_connectionModeTitle))
        Windows.click("SQL Server")
        // Creating the repository while in SQL mode means the later switch back to demo follows a
        // SQL repository being built.
        RepositoryManager.getInstance(app) // the monitor's poll in SQL mode
        Windows.click(s(R.string.pref_connectionModeTitle))
        Windows.click("Demonstração")
        // A separate DemoRepository on the same app sees the demo data that the reset rewrites.
        val demo = DemoRepository().apply { connect(app) }
        val order = demo.getPedidosActivos().first()
        demo.setPedidoEntregueTakeAway(order.numero, order.impressora)
        Windows.click(s(R.string.pref_demoModeReset))
        assertTrue(ComposeScreen.settleUntil(10) { ShadowToast.getTextOfLatestToast() == s(R.string.pref_demoModeResetDone) })
        // The delivered order must be active again, and the reset must leave mock data off.
        assertTrue(demo.getPedidosActivos().any { it.numero == order.numero && it.impressora == order.impressora } && !Global.MockDataMode)
    }

    @Test
    fun productionPrintingAndSoundsStartTheirPickersAndThePrinterTest() {
        val a = open()
        category("production")
        Windows.click(s(R.string.pref_CentrosProd))
        // Only the started intent's target class is checked; the picker itself is not run.
        assertEquals(SelectCentrosActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.back()

        category("printing")
        Windows.click(s(R.string.pref_secondary_printers))
        assertEquals(PrinterManagerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // No printer is attached: the test print still runs the printing code (and fails to send).
        Windows.click(s(R.string.pref_primary_printer))
        Windows.click(s(R.string.pref_printertest))
        // With no printer attached the send fails, so the check is that the printer log contains
        // the test ticket text.
        assertTrue(ComposeScreen.settleUntil(10) { ShadowLog.getLogsForTag("printer").any { "TESTE NORMAL" in it.msg } })
        a.back()

        category("sounds")
        Windows.click(s(R.string.pref_BeepSound))
        val sound = Uri.parse("content://media/internal/audio/media/7")
        a.answer(RingtoneManager.ACTION_RINGTONE_PICKER, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound))
        // The picked URI is stored as its string form.
        assertEquals(sound.toString(), prefs[Prefs.beepNewOrderSound])
    }

    @Test
    fun zsroiIsOfferedOnlyWhenTheRepositoryReportsTheInvoiceStatus() {
        open()
        // The category is disabled while zsroiInvoiceStatusAvailable is unset. The second open
        // reads the pref after it is set.
        assertFalse(Windows.enabled(Windows.tagged("Settings_Cat_zsroi")))
        prefs.set(Prefs.zsroiInvoiceStatusAvailable, true)
        open()
        category("zsroi")
        Windows.tagged("Settings_Section_zsroi")
    }

    @Test
    fun colourPickerStoresTheColourAndResetReturnsToNoOverride() {
        val a = open()
        category("cards")
        Windows.click(s(R.string.prefCardTextColor))
        val picker = a.supportFragmentManager.fragments.filterIsInstance<ColorPickerDialog>().single()
        // Changing the colour and then pressing the dialog's positive button commits it, as a user
        // pick would.
        picker.onColorChanged(0xFF336699.toInt())
        picker.dialog!!.findViewById<Button>(android.R.id.button1)!!.performClick()
        ComposeScreen.settle(1)
        assertEquals(0xFF336699.toInt(), prefs[Prefs.cardTextColor])
        Windows.click(s(R.string.prefCardTextColorTheme))
        // Choosing the theme colour stores 0, the value meaning no override.
        assertEquals(0, prefs[Prefs.cardTextColor])
    }

    private fun pressKey(code: Int) {
        val wm = WindowManagerGlobal.getInstance()
        // The key-capture dialog is the last window added, so the key events go to the last root
        // view.
        val dialog = wm.getRootView(wm.viewRootNames.last())
        // A full press is sent, down then up, to that window's view tree.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        ComposeScreen.settle(1)
    }

    @Test
    fun keyBindingsCaptureAKeyRefuseOneBoundElsewhereRemoveAndResetAll() {
        open()
        category("system")
        Windows.click(s(R.string.pref_keyboardNav))
        assertTrue(prefs[Prefs.keyboardNavigation])
        Windows.click(s(R.string.pref_keyBindings))
        Windows.clickTag("KeyBindingAdd_UP")
        // ENTER already belongs to Confirm, so the capture refuses it and shows the conflict
        // message naming Confirm.
        pressKey(KeyEvent.KEYCODE_ENTER)
        assertTrue(s(R.string.pref_keyConflict, s(R.string.pref_keyCmdConfirm)) in Windows.texts())
        pressKey(KeyEvent.KEYCODE_F1)
        val up = Prefs.keyBindings.getValue(KeyboardCommand.UP.name)
        // F1 is appended to the default DPAD_UP, and the pref stores the codes comma-separated.
        assertEquals("${KeyEvent.KEYCODE_DPAD_UP},${KeyEvent.KEYCODE_F1}", prefs[up])
        // Clicking a key's label removes that key, leaving only the default.
        Windows.click(KeyBindings.keyLabel(KeyEvent.KEYCODE_F1))
        assertEquals("${KeyEvent.KEYCODE_DPAD_UP}", prefs[up])
        Windows.click(s(R.string.pref_keyBindingsReset))
        // Reset stores an empty string for every command.
        assertTrue(Prefs.keyBindings.values.all { prefs[it] == "" })
    }

    @Test
    fun keyBindingRules() {
        val vm = SettingsViewModel(app, prefs, SettingsBackupService(app, prefs))
        // A key belongs to one command; 0 is the stored "no key" marker and is never bound.
        assertEquals(KeyboardCommand.CONFIRM, vm.addKeyBinding(KeyboardCommand.TOGGLE, KeyEvent.KEYCODE_ENTER))
        assertNull(vm.addKeyBinding(KeyboardCommand.TOGGLE, 0))
        // Neither a refused key nor key 0 wrote anything, so the prefs still count as not
        // customised.
        assertFalse(vm.keyBindingsCustomised())
        // Removing a command's last key disables it rather than bringing its defaults back.
        vm.removeKeyBinding(KeyboardCommand.TRANSFER, KeyEvent.KEYCODE_SPACE)
        val loaded = KeyBindings.load(prefs)
        assertTrue(loaded.codesOf(KeyboardCommand.TRANSFER).isEmpty())
        // A command that was never touched still loads its defaults.
        assertEquals(KeyBindings.DEFAULTS[KeyboardCommand.DETAIL], loaded.codesOf(KeyboardCommand.DETAIL))
        // Bound twice in the stored prefs, a key dispatches the command declared first.
        prefs.set(Prefs.keyBindings.getValue(KeyboardCommand.TOGGLE.name), "${KeyEvent.KEYCODE_ENTER}")
        assertEquals(KeyboardCommand.CONFIRM, KeyBindings.commandOwning(prefs, KeyEvent.KEYCODE_ENTER))
        KeyBindings.resetAll(prefs)
        assertFalse(KeyBindings.isCustomised(prefs))
    }

    @Test
    @Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
    fun languageAndThemeApplyAtOnceAndTheRestartShowsTheMonitorInTheChosenLanguage() {
        val a = open()
        val unlock = s(R.string.action_unlock)
        category("system")
        Windows.click(s(R.string.pref_appTheme))
        Windows.click(s(R.string.themeDark))
        // Dark is stored as "1" and applied to ZsThemeController at once, without a restart.
        assertEquals("1", prefs[Prefs.appTheme])
        assertEquals(ThemeMode.DARK, ZsThemeController.mode)
        try {
            Windows.click(s(R.string.pref_language))
            Windows.click(s(R.string.languageEn))
            assertEquals("en", prefs[Prefs.language])
            // The language is both stored and handed to AppCompatDelegate at once.
            assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
            assertTrue(s(R.string.pref_language_restart_title) in Windows.texts())
            Windows.click(s(R.string.pref_restartAppBtn))
            // ProcessPhoenix restarts into MainActivity; the new process gets the locales the app
            // handed the system, which Robolectric's LocaleManager only keeps.
            val restart = shadowOf(a).nextStartedActivity.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
            assertEquals(MainActivity::class.java.name, restart.component?.className)
            // Turning the locales the system kept into a qualifier makes the newly launched
            // monitor resolve strings in that language.
            RuntimeEnvironment.setQualifiers("+" + app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
            val texts = ComposeScreen.texts(ComposeScreen.launchMain(app))
            assertTrue("Unlock products" in texts)
            // The unlock label read before the switch must no longer appear.
            assertFalse(unlock in texts)
        } finally {
            // The empty locale list brings back the default, so later tests keep their language.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    /** A document the picker hands back; [content] gives a fresh stream on each read. */
    private fun document(content: () -> ByteArray = { ByteArray(0) }): Intent {
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/settings.xml")
        // The content resolver opens this URI through the registered supplier, which calls content
        // on every open.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { content().inputStream() }
        return Intent().setData(uri)
    }

    @Test
    fun exportWritesTheSettingsButNotTheSecretsAndImportBringsThemBack() {
        val a = open()
        prefs.set(Prefs.hostname, "127.0.0.1")
        prefs.set(Prefs.pwd, "secret")
        category("backup")
        Windows.click(s(R.string.prefExportSettings))
        val exported = ByteArrayOutputStream()
        val target = document()
        // The export writes into this in-memory stream, which is then read as UTF-8 XML.
        shadowOf(app.contentResolver).registerOutputStream(target.data!!, exported)
        a.answer(Intent.ACTION_CREATE_DOCUMENT, target)
        assertTrue(ComposeScreen.settleUntil(10) { ShadowToast.getTextOfLatestToast() == s(R.string.prefExportDone) })
        val xml = exported.toString(Charsets.UTF_8)
        assertTrue("127.0.0.1" in xml)
        // The password must be left out of the export.
        assertFalse("secret" in xml)

        prefs.set(Prefs.hostname, "other")
        // Both values change before the import: the hostname must come back from the file, while
        // the password, absent from it, keeps its current value.
        prefs.set(Prefs.pwd, "kept")
        Windows.click(s(R.string.prefImportSettings))
        a.answer(Intent.ACTION_OPEN_DOCUMENT, document { exported.toByteArray() })
        assertTrue(ComposeScreen.settleUntil(10) { s(R.string.prefImportRestartMsg) in Windows.texts() })
        assertEquals("127.0.0.1", prefs[Prefs.hostname])
        assertEquals("kept", prefs[Prefs.pwd])
    }

    @Test
    fun importRefusesAFileThatIsNotSettingsOrOfANewerFormatAndChangesNothing() {
        val a = open()
        prefs.set(Prefs.hostname, "kept")
        category("backup")
        // Each bad file must show its own error and leave the hostname untouched. OK closes the
        // error before the next case. Format 2 is refused as a newer format.
        mapOf(
            "not xml" to R.string.prefImportFailedInvalid,
            """<zsmonitor-settings format="2" app="${app.packageName}"><setting key="prefHostname" type="string">x</setting></zsmonitor-settings>"""
                to R.string.prefImportFailedFormat,
        ).forEach { (content, message) ->
            Windows.click(s(R.string.prefImportSettings))
            a.answer(Intent.ACTION_OPEN_DOCUMENT, document { content.toByteArray() })
            assertTrue(ComposeScreen.settleUntil(10) { s(message) in Windows.texts() })
            assertEquals("kept", prefs[Prefs.hostname])
            Windows.click(s(R.string.ok))
        }
    }

    /** The server round trip of the profiles belongs to the SQL Server stand-in. */
    @Test
    fun profilesAreOfferedOnlyInSqlModeWithAServer() {
        open()
        category("backup")
        val group = s(R.string.prefProfilesGroup)
        Windows.click(group)
        // The cases are: mode 1 with a host, mode 2 with an empty host, and mode 2 with a host.
        // Only the last enables saving.
        for ((mode, host) in listOf("1" to "127.0.0.1", "2" to "", "2" to "127.0.0.1")) {
            prefs.set(Prefs.connectionMode, mode)
            prefs.set(Prefs.hostname, host)
            // The group is closed and reopened so its contents recompose with the new prefs.
            Windows.click(group)
            Windows.click(group)
            val offered = mode == "2" && host.isNotEmpty()
            assertEquals(offered, Windows.enabled(Windows.clickable(s(R.string.prefSaveProfile))))
            assertEquals(!offered, s(R.string.prefProfileNoServer) in Windows.texts())
        }
    }
}
