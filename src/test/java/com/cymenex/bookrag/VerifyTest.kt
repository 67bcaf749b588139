/*
 * Tests the verify screen end to end: pasting and picking a file create documents, checking claims
 * shows verdicts and second opinions, a failed check waits until resent, and delete removes a
 * document from the list and from the server. text has three sentences, which come back as three
 * claims with differing verdicts.
 */
package com.cymenex.bookrag

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VerifyTest : AppTest() {
    private val mixed = "Honey bees forage within three kilometres and the mulch shaded the soil."
    private val text = "Pears ripen off the tree. $mixed Whales sing in the deep ocean."
    /**
     * Matches how the paste dialog names a document: text is one line, so the name is its first 40
     * characters.
     */
    private val name = text.take(40)

    private fun paste(words: String) {
        tap("Paste source text")
        type(words, field = hasText("The text whose claims to check"))
        tap("Check")
    }

    private fun openDocument() {
        start()
        tap("Verify")
        paste(text)
        waitFor("Pasted • 3 claims, 0 checked")
        tap(name)
        waitFor("Waiting to be checked…")
    }

    @Test
    fun pastedTextBecomesADocumentButAnEmptyOneIsNotSent() {
        start()
        tap("Verify")
        tap("Paste source text")
        // Check starts disabled because the dialog's text is empty.
        node("Check").assertIsNotEnabled()
        tap("Cancel")
        paste(text)
        waitFor("Pasted • 3 claims, 0 checked")
        node(name).assertExists()
    }

    @Test
    fun pickedFileBecomesADocumentUnderItsName() {
        val uri = Uri.parse("content://org.example.files/notes.txt")
        // No display name is registered, and the expected name notes.txt is the uri's last path
        // segment.
        shadowOf(app.contentResolver).registerInputStream(uri, "Pears ripen off the tree.".byteInputStream())
        start()
        tap("Verify")
        tap("Open source file")
        scenario.onActivity {
            // Robolectric records the picker's intent instead of showing a picker; receiveResult
            // hands the uri back as the chosen file.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The file's single sentence gives one claim.
        waitFor("File • 1 claims, 0 checked")
        node("notes.txt").assertExists()
    }

    @Test
    fun checkedClaimsShowTheirVerdictsAndSecondOpinions() {
        openDocument()
        tap("Pears ripen off the tree.")
        waitFor("Supported")
        tap(mixed)
        waitFor("Partially supported")
        // The mixed claim's second opinion disagrees, while the other two claims' second opinions
        // agree.
        node("Second opinion disagrees").assertExists()
        tap("Whales sing in the deep ocean.")
        waitFor("Unsupported")
        compose.onAllNodesWithText("Second opinion agrees").assertCountEquals(2)
        tap("Document actions")
        tap("Edit")
        waitFor("Unsupported")
        // Back on the list, the refreshed status counts all three claims as checked.
        tap("Documents")
        waitFor("Pasted • 3 claims, 3 checked")
    }

    @Test
    fun failedCheckWaitsUntilResent() {
        openDocument()
        // With the app pointed at an unreachable address, the tapped claim's check fails and the
        // claim stays waiting.
        app.container.server.update("https://127.0.0.1:1")
        tap("Pears ripen off the tree.")
        waitFor("Not checked")
        // The failed claim still shows as waiting, as do the two never tapped.
        compose.onAllNodesWithText("Waiting to be checked…").assertCountEquals(3)
        app.container.server.update(server.url)
        tap("Document actions")
        // Resend retries only claims whose check was sent and never came back.
        tap("Resend waiting claims")
        waitFor("Supported")
    }

    @Test
    fun deletedDocumentLeavesTheListAndTheServer() {
        openDocument()
        tap("Documents")
        tap("Delete $name")
        tap("Delete")
        waitFor(name, gone = true)
        // The delete must have reached the server, not only the screen.
        assertTrue(runBlocking { app.container.verify.documents() }.isEmpty())
    }
}
