package com.cymenex.bookrag

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.cymenex.bookrag.feature.chat.Corpus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandInServer

class ChatTest : AppTest() {
    private val fishermen = "The fishermen of Hollow Bay sail out on the falling tide."

    private fun ask(question: String) {
        type(question)
        tap("Send")
    }

    @Test
    fun answerStreamsWhileSendingIsDisabledThenCitesItsSourcesWhichOpen() {
        // A longer pause between streamed chunks leaves time to see the partial answer and the
        // disabled Send button; the finally block puts the shared value back for the other tests.
        StandInServer.STREAM_PAUSE_MS = 300
        try {
            start()
            ask("When do the fishermen sail out?")
            node("When do the fishermen sail out?").assertExists()
            // waitFor matches substrings, so this passes once the first words have streamed,
            // before the full sentence.
            waitFor("The fishermen")
            type("Another question")
            // Send stays disabled while the answer streams, even with new text typed.
            node("Send").assertIsNotEnabled()
            waitFor(fishermen)
            waitFor("The Tides of Hollow Bay")
            node("Send").assertIsEnabled()
            // The first match is taken because the title can appear in more than one node.
            compose.onAllNodesWithText("The Tides of Hollow Bay")[0].performClick()
            waitFor("They come home before the water turns")
        } finally {
            StandInServer.STREAM_PAUSE_MS = 40
        }
    }

    @Test
    fun chosenSourcesLimitTheNextQuestion() {
        start()
        tap("Books")
        tap("All books")
        waitFor("Keeping an Orchard")
        node("The Lantern Maker").assertDoesNotExist()
        // Typing orch into the title filter must hide books whose titles don't match.
        type("orch", field = hasText("Filter by title"))
        node("The Tides of Hollow Bay").assertDoesNotExist()
        tap("Keeping an Orchard")
        node("Search all books").assertExists()
        Espresso.pressBack()
        node("Keeping an Orchard").assertIsSelected()
        ask("When do the fishermen sail out?")
        // The chosen book limits the search, so a question about the fishermen gets the empty
        // answer.
        waitFor("The library has nothing on that.")
    }

    @Test
    fun pickerTellsAFilterMissFromAKeptSelection() {
        start()
        tap("Papers")
        tap("All papers")
        waitFor("Soil Moisture under Mulch")
        tap("Soil Moisture under Mulch")
        type("zzz", field = hasText("Filter by title"))
        // A filter miss while a paper is selected says the selection is kept; after Search all
        // papers clears the selection, the plain message shows.
        node("No papers match — your current selection is kept.").assertExists()
        tap("Search all papers")
        node("No papers match.").assertExists()
    }

    @Test
    fun historyOpensAndDeletesChats() {
        start()
        runBlocking {
            // Chats are made through the app's own chat API rather than the UI, with no chosen
            // sources and a callback that ignores the stream.
            app.container.chat.ask(null, "How do bees find flowers?", Corpus.BOTH, emptySet()) {}
            app.container.chat.ask(null, "When should apple trees be pruned?", Corpus.BOTH, emptySet()) {}
        }
        // Reloading makes the screen see the chats made outside it.
        tap("Reload chats and sources")
        tap("Chats")
        waitFor("How do bees find flowers?")
        val top = { title: String -> node(title).fetchSemanticsNode().boundsInRoot.top }
        // The later chat must sit above the earlier one, so the list runs newest first.
        assertTrue(top("When should apple trees be pruned?") < top("How do bees find flowers?"))
        tap("How do bees find flowers?")
        waitFor("Honey bees forage within three kilometres of the hive when flowers are plenty.")
        tap("Chats")
        // The per-chat button is found by its "Delete <title>" description, and the dialog's
        // Delete then confirms.
        tap("Delete When should apple trees be pruned?")
        tap("Delete")
        waitFor("When should apple trees be pruned?", gone = true)
        // The server must hold only one chat afterwards, not just the list on screen.
        assertEquals(1, runBlocking { app.container.chat.chats() }.size)
        tap("New chat")
        waitFor("Reload chats and sources")
    }

    @Test
    fun emptyStateRetryLoadsWhatFailedBefore() {
        // Starts signed in but pointed at an address nothing answers on, so the first load fails;
        // pointing back and reloading must then fetch the papers.
        start(address = "https://127.0.0.1:1")
        waitFor("Ask the library")
        app.container.server.update(server.url)
        tap("Reload chats and sources")
        tap("Papers")
        tap("All papers")
        waitFor("Soil Moisture under Mulch")
    }
}
