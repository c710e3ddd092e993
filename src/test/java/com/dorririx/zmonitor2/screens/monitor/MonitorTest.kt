package com.dorririx.zmonitor2.screens.monitor

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.activity.MainActivity
import com.dorririx.zmonitor2.db.IRepository
import com.dorririx.zmonitor2.db.RepositoryFactory
import com.dorririx.zmonitor2.model.Pedidoext
import org.junit.Before
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/** Base of the monitor job tests: a landscape tablet, fresh demo data, and reading/clicking every window (dialogs too). */
@Config(qualifiers = "+w1280dp-h800dp-land-mdpi")
abstract class MonitorTest : AppTest() {
    val repo: IRepository get() = RepositoryFactory.getInstance(app)
    lateinit var activity: MainActivity

    @Before
    fun pausedFrames() {
        // Frames follow the clock, so an endless animation (the loading spinner) can't keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
    }

    fun launch(): MainActivity = ComposeScreen.launchMain(app).also { activity = it }

    fun string(id: Int): String = app.getString(id)

    /** The semantics nodes of each window, bottom (the activity) to top (the last dialog). */
    @OptIn(ExperimentalComposeUiApi::class)
    fun windows(): List<List<SemanticsNode>> {
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()
            .map { w -> roots(w).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) } }
            .filter { it.isNotEmpty() }
    }

    fun nodes(): List<SemanticsNode> = windows().flatten()

    /** Texts of the top-most window (the open dialog, if any). */
    fun dialogTexts(): List<String> = windows().last().flatMap { it.texts() }

    fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun SemanticsNode.clickable() = config.getOrNull(SemanticsActions.OnClick) != null

    /** Clicks the top-most clickable node showing [text] itself, else in a child; inside [within] when given. */
    fun click(text: String, within: SemanticsNode? = null) =
        check(clickFirst(within) { text in it.texts() } || clickFirst(within) { n -> n.children.any { text in it.texts() } }) { "nothing shows $text" }

    fun clickFirst(within: SemanticsNode? = null, match: (SemanticsNode) -> Boolean): Boolean {
        val node = (within?.all() ?: nodes().asReversed()).firstOrNull { it.clickable() && match(it) } ?: return false
        node.config[SemanticsActions.OnClick].action?.invoke()
        ComposeScreen.settle(1)
        return true
    }

    /** The card of the first order numbered [numero] (the grid shows one card per order and centre). */
    fun card(numero: Int): SemanticsNode {
        var node: SemanticsNode? = nodes().first { "#$numero" in it.texts() }
        while (node != null && !node.clickable()) node = node.parent
        return node!!
    }

    /** The stored copy of [line], checked, as another terminal would write it (the shown objects stay as polled). */
    fun stored(line: Pedidoext): List<Pedidoext> = repo.getExtsFromNumero(line.numero).filter { it.id == line.id }.onEach { it.isChecked = true }

    fun cardsShown(): List<Int> = texts().filter { it.matches(Regex("#\\d+")) }.map { it.drop(1).toInt() }

    /** Types [text] into the first text field on screen. */
    fun type(text: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        ComposeScreen.settle(1)
    }

    /** Presses and releases [code] on the activity's window, as a keyboard or bump bar does. */
    fun key(code: Int) {
        nodes() // lays the grid out, as a frame would, so the keyboard knows its geometry
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        ComposeScreen.settle(1)
    }

    /** Settles until [done] holds, laying the windows out at each step as frames would. */
    fun until(seconds: Int = 20, done: () -> Boolean) = ComposeScreen.settleUntil(seconds) { nodes(); done() }
}
