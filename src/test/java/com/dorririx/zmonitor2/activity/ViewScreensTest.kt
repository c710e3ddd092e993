package com.dorririx.zmonitor2.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen.online
import com.dorririx.zmonitor2.ComposeScreen.settle
import com.dorririx.zmonitor2.ComposeScreen.settleUntil
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.activity.monitor.MonitorRecyclerActivity
import com.dorririx.zmonitor2.db.DemoRepository
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.util.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The View-based screens, started as the host starts them: LauncherActivity, then the monitor, in demo mode. */
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ViewScreensTest : AppTest() {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val repo get() = RepositoryFactory.getInstance(app)

    private fun startMonitor(): MonitorRecyclerActivity {
        DemoRepository.reset()
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_NETWORK_STATE)
        online(app)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val monitor = next(launcher, MonitorRecyclerActivity::class.java)
        assertTrue(settleUntil { Global.pedidos.isNotEmpty() && status(monitor).startsWith(app.getString(R.string.Online)) })
        return monitor
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun status(monitor: AppCompatActivity) =
        monitor.supportActionBar!!.customView.findViewById<TextView>(R.id.lblStatus)!!.text.toString()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun menu(v: View): Menu? = when (v) {
        is ActionMenuView -> v.menu
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { menu(v.getChildAt(it)) }
        else -> null
    }

    private fun cards(monitor: Activity) = monitor.findViewById<RecyclerView>(R.id.recyclerView)!!

    private fun press(which: Int) {
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(which)
            is androidx.appcompat.app.AlertDialog -> d.getButton(which)
            else -> error("no dialog: $d")
        }.performClick()
        settle(1)
    }

    @Test
    fun monitorShowsTheDemoOrdersWithItsStatusAndMenuAndFollowsChanges() {
        val monitor = startMonitor()
        val first = Global.pedidos.first()
        assertTrue(texts(cards(monitor)).contains("#${first.numero}"))
        assertEquals(Global.pedidos.size, cards(monitor).adapter!!.itemCount)
        val items = menu(monitor.window.decorView)!!.let { m -> (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }.map { it.itemId } }
        assertEquals(listOf(R.id.action_resumo, R.id.action_desbloquear, R.id.action_recuperar, R.id.action_clear, R.id.action_settings), items)
        // Polling follows the repository: a delivered order leaves the grid, a recovered one comes back.
        val same = { numero: Int, centro: Int -> Global.pedidos.any { it.numero == numero && it.impressora == centro } }
        repo.setPedidoEntregueTakeAway(first.numero, first.impressora)
        assertTrue(settleUntil(5) { !same(first.numero, first.impressora) })
        repo.recuperarPedido(first.numero, first.impressora)
        assertTrue(settleUntil(5) { same(first.numero, first.impressora) })
        settle(1)
        assertTrue(texts(cards(monitor)).contains("#${first.numero}"))
    }
}
