package com.cymenex.bookrag

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer

/** Runs MainActivity as the app joins it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty compose rule, because ActivityScenario in start launches the activity rather than
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: StandInServer
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: BookRagApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun standIns() {
        AndroidKeyStoreStandIn.register()
        server = StandInServer(EMAIL, PASSWORD)
    }

    @After
    fun stop() = server.close()

    /** Starts the app, already signed in through its own auth API when [signedIn], then set to [address]. */
    fun start(signedIn: Boolean = true, address: String = server.url) {
        if (signedIn) {
            app.container.server.update(server.url)
            runBlocking { app.container.auth.login(EMAIL, PASSWORD) }
            app.container.server.update(address)
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matching text or content description lets icon buttons be found by their description.
     */
    fun node(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) or hasContentDescription(label))

    fun tap(label: String) = node(label).performClick()

    /** The index-th text field on screen that [field] matches. */
    fun type(text: String, index: Int = 0, field: SemanticsMatcher = hasSetTextAction()) =
        compose.onAllNodes(hasSetTextAction() and field)[index].performTextReplacement(text)

    /**
     * Waits up to 10 seconds until some node contains text, or with gone = true until none does;
     * substring matching lets part of a status line or a streamed answer count.
     */
    fun waitFor(text: String, gone: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isEmpty() == gone
    }

    companion object {
        const val EMAIL = "reader@example.com"
        const val PASSWORD = "correct horse"
    }
}
