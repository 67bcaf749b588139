// Stands in for a phone: hosts MainActivity under Robolectric, against the server stand-in, shows
// the screen as text and takes a person's taps and typing from standard input (README: the start).
package stubs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.cymenex.bookrag.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Phone {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        AndroidKeyStoreStandIn.register()
        StandInServer("reader@example.com", "correct horse").use { server ->
            println("Server stand-in at ${server.url}: sign in as reader@example.com, password: correct horse")
            println("Commands: tap LABEL | type N TEXT (into the N-th field, from 0) | back | an empty line to look again | quit")
            ActivityScenario.launch(MainActivity::class.java)
            val input = System.`in`.bufferedReader()
            while (true) {
                Thread.sleep(300)
                compose.waitForIdle()
                compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { show(it) }
                print("> ")
                val line = input.readLine()?.trim() ?: return
                val (command, rest) = line.substringBefore(' ') to line.substringAfter(' ', "")
                runCatching {
                    when (command) {
                        "tap" -> compose.onAllNodes(hasText(rest) or hasContentDescription(rest))[0].performClick()
                        "type" -> compose.onAllNodes(hasSetTextAction())[rest.substringBefore(' ').toInt()].performTextReplacement(rest.substringAfter(' ', ""))
                        "back" -> Espresso.pressBack()
                        "quit" -> return
                    }
                }.onFailure { println("! " + it.message?.lineSequence()?.firstOrNull { l -> l.isNotBlank() }) }
            }
        }
    }

    /** One line a node that shows something: [a control], «a field», or plain text. */
    private fun show(node: SemanticsNode) {
        // A node counts as off screen only when wholly left of the window's edge; nodes beyond the
        // right or bottom edge, or behind others, are still printed, though a phone's screen would
        // not show them.
        if (node.boundsInWindow.right <= 0f) return // off screen, as a closed drawer
        val c = node.config
        val words = (c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text })
            .joinToString(" ")
        val state = if (c.contains(SemanticsProperties.Disabled)) " (off)"
        else if (c.getOrNull(SemanticsProperties.Selected) == true || c.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On) " (on)" else ""
        when {
            c.contains(SemanticsActions.SetText) -> println("«${c.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()}» $words")
            c.contains(SemanticsActions.OnClick) -> println("[$words]$state")
            words.isNotEmpty() -> println(words)
        }
        node.children.forEach { show(it) }
    }
}
