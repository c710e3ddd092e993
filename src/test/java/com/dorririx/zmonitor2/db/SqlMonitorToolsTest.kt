/*
 * Runs the monitor and its repository against the SQL server that the @Before step starts with its
 * demo rows. It checks that the settings login, the prep sheet, the suspended items and centre
 * messages all read and write that server's tables. SqlServer drives the screen by visible text
 * through tap, type and texts, and reads tables back with rows, so one test can mix taps with
 * direct SQL and then check what the app wrote. The last test calls the repository alone.
 */
package com.dorririx.zmonitor2.db

import android.graphics.Bitmap
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen.settleUntil
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.CentroMessage
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.util.TerminalId
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Login, prep sheets, suspended items and messages in SQL mode, from the stand-in's rows. */
@Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
class SqlMonitorToolsTest : AppTest() {
    @Before
    fun server() = SqlServer.start(app)

    @After
    fun close() = SqlServer.closeAll()

    @Test
    fun loginWithTheServersUsersOpensSettings() {
        val monitor = SqlServer.monitor(app)
        SqlServer.tap(app.getString(R.string.action_settings))
        // Opening the login loads the server's users and caches them in the preference checked
        // next, one user per line, each as a name, a tab and a stored value.
        assertTrue(settleUntil { "ADMIN" in SqlServer.texts() })
        assertEquals("ADMIN\td41d8cd98f00b204e9800998ecf8427e\nGerente\t81dc9bdb52d04dc20036dbd8313ed055",
            prefs[Prefs.cachedLoginUsers])
        // A wrong code keeps the dialog open with the invalid-login text and starts no activity;
        // the empty entry typed next is accepted and opens settings.
        SqlServer.type("1234")
        SqlServer.tap(app.getString(R.string.emploginok))
        assertTrue(app.getString(R.string.emploginivalid) in SqlServer.texts())
        assertNull(shadowOf(monitor).nextStartedActivity)
        SqlServer.type("")
        SqlServer.tap(app.getString(R.string.emploginok))
        assertEquals(SettingsActivity::class.java.name, shadowOf(monitor).nextStartedActivity.component?.className)
    }

    @Test
    fun prepSheetWithPhotoSuspendedItemsAndMessagesComeFromTheServer() {
        // A 4x4 PNG encoded in memory is stored as product 102's photo, so the prep sheet opened
        // from order 1002 lists the photo entry along with its prep texts.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        SqlServer.exec("UPDATE produtos SET foto = ? WHERE codigo = 102", png.toByteArray())
        SqlServer.monitor(app)
        // within limits the tap to the card showing #1002.
        SqlServer.tap(" \u2139", within = "#1002")
        assertTrue(settleUntil { SqlServer.texts().containsAll(listOf("Aquecer", "90", "5 min", "Servir à parte", app.getString(R.string.prepSheetPhoto))) })
        SqlServer.tap(app.getString(R.string.cancel))
        // The suspended entry is found by its count text, and its dialog shows each suspended line
        // as quantity and name, with its comment.
        SqlServer.tap("1 suspenso")
        assertTrue(settleUntil { SqlServer.texts().containsAll(listOf("1 Francesinha", "Sem ovo")) })
        SqlServer.tap(app.getString(R.string.ok))
        // A message written straight into the table for centre 1 shows up with no tap; OK hides it
        // and stores this device's terminal id as having read it.
        SqlServer.exec("INSERT INTO zsmonitor_mensagens (mensagem_id, centro, texto, origem, origem_terminal) VALUES ('m-1', 1, 'Falta pão', 'Bar', 'T2')")
        assertTrue(settleUntil { "Falta pão" in SqlServer.texts() })
        SqlServer.tap(app.getString(R.string.ok))
        assertTrue(settleUntil { "Falta pão" !in SqlServer.texts() })
        assertEquals(listOf(TerminalId.get(app)), SqlServer.rows("SELECT terminal FROM zsmonitor_mensagens_lidas"))
    }

    @Test
    fun messagesStayPendingPerTerminalAndCentreUntilReadAndOldOnesArePurged() {
        val repo = SqlServer.repository(app)
        // The centre list holds a repeat and the text is trimmed on send; the sending terminal T1
        // sees nothing pending, and neither does T2 when it asks only for centre 3.
        assertTrue(repo.sendMessage(listOf(1, 2, 2), "  Falta pão  ", "Bar", "T1"))
        assertEquals(emptyList<CentroMessage>(), repo.getPendingMessages(listOf(1, 2), "T1"))
        assertEquals(emptyList<CentroMessage>(), repo.getPendingMessages(listOf(3), "T2"))
        val pending = repo.getPendingMessages(listOf(2, 3), "T2")
        assertEquals(listOf("Falta pão Bar"), pending.map { "${it.texto} ${it.origem}" })
        // A second mark of the same message still returns true, and T2 then has nothing pending.
        assertTrue(repo.markMessageRead(pending.single().mensagemId, "T2"))
        assertTrue(repo.markMessageRead(pending.single().mensagemId, "T2"))
        assertEquals(emptyList<CentroMessage>(), repo.getPendingMessages(listOf(1, 2), "T2"))
        // Three hours back is old enough for the purge to delete the message and its read records,
        // leaving both counts at zero.
        SqlServer.exec("UPDATE zsmonitor_mensagens SET criado_em = DATEADD(hour, -3, GETDATE())")
        repo.purgeOldMessages()
        assertEquals(listOf("0 0"), SqlServer.rows("SELECT (SELECT COUNT(*) FROM zsmonitor_mensagens), (SELECT COUNT(*) FROM zsmonitor_mensagens_lidas)"))
    }
}
