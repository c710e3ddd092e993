/*
 * Runs the app's screens under Robolectric against the SQL Server that SqlServerStandIn starts.
 * The SqlServer object starts that server, points the prefs at it, and opens activities with the
 * permissions and network they check. It also finds and clicks Compose semantics nodes by the text
 * they show, and runs SQL over jTDS to set up or check rows. SqlModeTest uses it to cover the
 * settings database test, the server objects made on the first connect, the monitor following
 * inserted, changed and deleted rows, and a monitor action writing to the server. start runs
 * before each test and closeAll after it.
 */
package com.dorririx.zmonitor2.db

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.activity.MainActivity
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.screens.settings.Windows
import com.dorririx.zmonitor2.util.Global
import java.sql.DriverManager
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sqlserver.SqlServerStandIn

/** Test helper: the SQL Server stand-in, the app's settings pointing at it, and the POS's own statements on it. */
object SqlServer {
    /**
     * Points at loopback on the default port and at the database that SqlServerStandIn names. exec
     * and rows each open a new connection with the same user and password.
     */
    private const val URL = "jdbc:jtds:sqlserver://127.0.0.1/" + SqlServerStandIn.DATABASE

    fun start(context: Context) {
        SqlServerStandIn.start()
        // Gives each test an empty order list with demo data off, so nothing carries over from an
        // earlier test.
        Global.pedidos = CopyOnWriteArrayList()
        Global.MockDataMode = false
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Mode "2" is the one the factory answers with SQLCachedRepository.
        prefs.set(Prefs.connectionMode, "2")
        prefs.set(Prefs.hostname, "127.0.0.1")
        prefs.set(Prefs.pwd, SqlServerStandIn.PASSWORD)
    }

    /**
     * Holds every controller that open builds, so closeAll can tear them all down.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Opens [type] as the app's user does (permissions, network); [closeAll] destroys it, stopping its polling. */
    fun <T : Activity> open(context: Context, type: Class<T>): T {
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_NETWORK_STATE)
        ComposeScreen.online(context)
        // setup() drives the activity through to resumed, and the controller is recorded before
        // the activity is returned.
        return Robolectric.buildActivity(type).setup().also { opened += it }.get()
    }

    /** The monitor once it shows the server's orders. */
    fun monitor(context: Context): MainActivity = open(context, MainActivity::class.java).also { m ->
        assertTrue(ComposeScreen.settleUntil(60) { "#1001" in ComposeScreen.texts(m) })
    }

    /**
     * Collects what a node shows: its Text, its ContentDescription and any EditableText. A lookup
     * can therefore match labels, described icons and field contents alike.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts() = Windows.nodes().flatMap { it.texts() }

    /** Clicks the clickable that holds [text] (within the one that holds [within], if given). */
    fun tap(text: String, within: String? = null) {
        // The node followed by all its descendants, in pre-order.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // In pre-order a descendant comes after its ancestor, so lastOrNull prefers the most
        // nested clickable whose subtree shows the text.
        fun SemanticsNode.target() = all().lastOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.all().any { text in it.texts() } }
        // Finds the first node that shows `within`, or `text` itself when no container is given.
        val shown = { Windows.nodes().firstOrNull { (within ?: text) in it.texts() } }
        // Gives the screen a bounded wait to show it; if it never does, the !! below throws.
        ComposeScreen.settleUntil(10) { shown() != null }
        var node = shown()!!
        // Climbs to the nearest ancestor whose subtree holds a matching clickable. Reaching the
        // root without one throws at parent!!.
        while (node.target() == null) node = node.parent!!
        // Invokes the OnClick action directly instead of sending a touch, then settles so the
        // screen reacts.
        node.target()!!.config[SemanticsActions.OnClick].action?.invoke()
        ComposeScreen.settle(1)
    }

    /** Types [value] into the last text field on screen. */
    fun type(value: String) {
        // Takes the last node that offers SetText; with none on screen, last throws.
        Windows.nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        ComposeScreen.settle(1)
    }

    fun closeAll() {
        // Each controller is taken through pause, stop and destroy in lifecycle order.
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /**
     * Binds the params by position, starting at 1, and returns the update count.
     */
    fun exec(sql: String, vararg params: Any): Int = DriverManager.getConnection(URL, SqlServerStandIn.USER, SqlServerStandIn.PASSWORD).use {
        it.prepareStatement(sql).run {
            params.forEachIndexed { i, p -> setObject(i + 1, p) }
            executeUpdate()
        }
    }

    /**
     * Each row becomes its columns joined by spaces, with SQL NULL written as "null", so tests can
     * compare rows as plain strings such as "8 null".
     */
    fun rows(sql: String): List<String> = DriverManager.getConnection(URL, SqlServerStandIn.USER, SqlServerStandIn.PASSWORD).use {
        it.createStatement().executeQuery(sql).use { rs ->
            generateSequence { if (rs.next()) (1..rs.metaData.columnCount).joinToString(" ") { i -> rs.getString(i) ?: "null" } else null }.toList()
        }
    }

    /** A repository connected and synced, with every centre selected. */
    fun repository(context: Context): IRepository = RepositoryFactory.getInstance(context).also {
        // connect must succeed. The hasChanges and getPedidosActivos calls then fill the cache, so
        // a caller starts with nothing pending.
        assertTrue(it.connect(context))
        Global.SelectedCentros = CopyOnWriteArrayList(it.getCentros())
        it.hasChanges(true)
        it.getPedidosActivos()
    }

    /**
     * first throws when no active order has that number at that centre.
     */
    fun order(repo: IRepository, numero: Int, impressora: Int): Pedido =
        repo.getPedidosActivos().first { it.numero == numero && it.impressora == impressora }
}

@Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
class SqlModeTest : AppTest() {
    @Before
    fun server() = SqlServer.start(app)

    @After
    fun close() = SqlServer.closeAll()

    @Test
    fun settingsDatabaseTestSaysOkAndTheFirstConnectSetsUpTheServer() {
        SqlServer.open(app, SettingsActivity::class.java)
        SqlServer.tap(app.getString(R.string.pref_connection))
        SqlServer.tap(app.getString(R.string.pref_webservice))
        fun databaseTest(): String {
            // Clearing older toasts means the wait ends only on the toast this tap raises.
            ShadowToast.reset()
            SqlServer.tap(app.getString(R.string.pref_databasetest))
            // The toast may appear after the tap returns, so the test waits for it.
            ComposeScreen.settleUntil { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Ligação com sucesso!", databaseTest())
        // Sorted by name. xtype is the SQL Server object type, U for a user table and TR for a
        // trigger.
        assertEquals(listOf("consumo_transfer TR", "historico_mesas U", "pedidos_apagar TR", "pedidos_lastupdate TR", "pedidosext_apagar U",
            "zsmonitor_configs U", "zsmonitor_mensagens U", "zsmonitor_mensagens_lidas U"),
            SqlServer.rows("SELECT name, xtype FROM sysobjects WHERE name IN ('historico_mesas', 'pedidosext_apagar', 'zsmonitor_configs'," +
                " 'zsmonitor_mensagens', 'zsmonitor_mensagens_lidas', 'pedidos_apagar', 'pedidos_lastupdate', 'consumo_transfer') ORDER BY name"))
        // After the first connect, order 1001 is still a single row with id_externo and obs both
        // null.
        assertEquals(listOf("1"), SqlServer.rows("SELECT COUNT(*) FROM pedidos WHERE id_externo IS NULL AND obs IS NULL AND numero = 1001"))
        // A wrong password, and then an unreachable host and port, must each give the failure
        // toast. The password is restored first, so that only the host is at fault.
        prefs.set(Prefs.pwd, "wrong")
        assertEquals("Falha na ligação!", databaseTest())
        prefs.set(Prefs.pwd, SqlServerStandIn.PASSWORD)
        prefs.set(Prefs.hostname, "localhost:1")
        assertEquals("Falha na ligação!", databaseTest())
    }

    @Test
    fun monitorShowsTheServersOrdersAndFollowsNewChangedAndDeletedRows() {
        val monitor = SqlServer.monitor(app)
        // Centres, zones and the digit count are read from the server while the monitor connects.
        assertEquals(listOf("Cozinha", "Bar", "Pizzaria"), Global.AllCentros.map { it.descricao })
        assertTrue(Global.AllZonas.map { it.descricao }.containsAll(listOf("Sala", "Esplanada", "TAKEAWAY")))
        assertEquals(4, Global.OrderNumberDigitsDigitalSign)
        assertTrue(ComposeScreen.texts(monitor).containsAll(listOf("#1001", "#1002", "#1003", "2 Bitoque")))

        SqlServer.exec("INSERT INTO pedidos (numero, data, inicio, mesa, lugar, emp, urgente, faturado) VALUES (1004, GETDATE(), GETDATE(), 7, 1, 1, 0, 0)")
        SqlServer.exec("INSERT INTO consumo VALUES (505, 0, 0, NULL, 7, 1, 1, 2, 201, 'Imperial', 3, 2, 6, 1)")
        SqlServer.exec("INSERT INTO pedidosext (numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2, impressora," +
            " parentId, parentDesc, parentImpressora) VALUES (1004, 7, 1, GETDATE(), 201, 'Imperial', 3, '', 0, 0, 505, 2, 0, '', 0)")
        SqlServer.exec("UPDATE pedidosext SET qtd = 3 WHERE id2 = 501")
        SqlServer.exec("DELETE FROM pedidosext WHERE numero = 1003")
        // Waits for the new order to show, then settles further so that the update and the delete
        // are also reflected.
        assertTrue(ComposeScreen.settleUntil { "#1004" in ComposeScreen.texts(monitor) })
        ComposeScreen.settle(2)
        val texts = ComposeScreen.texts(monitor)
        assertTrue(texts.containsAll(listOf("#1001", "#1002", "3 Imperial", "3 Bitoque")))
        // Order 1003 must be gone, and the old quantity text must be replaced.
        assertFalse(texts.any { it == "#1003" || it == "2 Bitoque" })
    }

    @Test
    fun readyOnTheMonitorWritesTheServerAndTheMonitorShowsIt() {
        // Set before the monitor opens; the ready action tapped below is looked for inside order
        // #1002.
        prefs.set(Prefs.showPedidoOptions, true)
        val monitor = SqlServer.monitor(app)
        // within confines the click to the clickable around #1002, since the same label can appear
        // on other orders.
        SqlServer.tap(app.getString(R.string.ServiceReady), within = "#1002")
        // The write may land after the click returns, so the test polls the server until the lines
        // of 1002 read status 1.
        assertTrue(ComposeScreen.settleUntil { SqlServer.rows("SELECT status FROM pedidosext WHERE numero = 1002") == listOf("1") })
        // Exactly one history row is written, naming order 1002 and source centre 1.
        assertEquals(listOf("1002 6 1"), SqlServer.rows("SELECT pedido, evento, centro_prod_origem FROM historico_mesas"))
        // The monitor then drops the order from the screen.
        assertTrue(ComposeScreen.settleUntil { "#1002" !in ComposeScreen.texts(monitor) })
    }
}
