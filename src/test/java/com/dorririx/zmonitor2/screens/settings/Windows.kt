/*
 * Gives settings tests text- and tag-based access to the Compose semantics of every open window.
 * nodes() walks the window manager's root views newest first, finds each Compose root inside them,
 * lays it out and collects its unmerged semantics nodes. A dialog's nodes therefore come before
 * those of the screen under it, so any first() match finds the dialog. clickable, tagged and type
 * search that list. act and type invoke the node's semantics action and then settle Compose once.
 */
package com.dorririx.zmonitor2.screens.settings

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
import com.dorririx.zmonitor2.ComposeScreen

/** Test helper: reads and clicks the Compose nodes of every window, dialogs (own windows) first. */
object Windows {
    /**
     * The walk recurses through view groups because a Compose root may sit below other views; any
     * other view adds nothing.
     */
    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> {
        val wm = WindowManagerGlobal.getInstance()
        // Reversing the root names puts the window added last first.
        return wm.viewRootNames.reversed().mapNotNull { wm.getRootView(it) }.flatMap { roots(it) }
            .onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    /**
     * Content descriptions count as text too, so icon buttons can be found by their description.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** The first clickable node showing [text] itself or in a child. */
    fun clickable(text: String): SemanticsNode = nodes().first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && (n.texts().contains(text) || n.children.any { text in it.texts() })
    }

    fun tagged(tag: String): SemanticsNode = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * A node is enabled unless it carries the Disabled property.
     */
    fun enabled(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(text: String) = act(clickable(text))

    fun clickTag(tag: String) = act(tagged(tag))

    fun act(node: SemanticsNode) {
        // Indexing with [] throws if the node has no click action; a null action lambda is
        // skipped.
        node.config[SemanticsActions.OnClick].action?.invoke()
        ComposeScreen.settle(1)
    }

    /** Types [value] into the [index]th text field of the topmost window. */
    fun type(value: String, index: Int = 0) {
        // An index past the last text field throws.
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        ComposeScreen.settle(1)
    }
}
