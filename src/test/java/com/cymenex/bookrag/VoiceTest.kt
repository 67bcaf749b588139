/*
 * Robolectric tests of the chat screen's voice features: dictating into the draft, reading an
 * answer aloud and stopping it, and speaking a streamed answer sentence by sentence. UI tests
 * drive the app by visible labels, then inspect the shadowed SpeechRecognizer and TextToSpeech.
 * The recognizer and tts getters fetch the newest instance on every read. The SpeechFeed test
 * skips the UI and feeds text straight in.
 */
package com.cymenex.bookrag

import android.Manifest.permission.RECORD_AUDIO
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsNotEnabled
import com.cymenex.bookrag.feature.chat.Speaker
import com.cymenex.bookrag.feature.chat.SpeechFeed
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

class VoiceTest : AppTest() {
    private val answer = "The fishermen of Hollow Bay sail out on the falling tide."
    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    private val tts get() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    private fun askAndWait() {
        type("When do the fishermen sail out?")
        tap("Send")
        waitFor("Read this answer aloud")
    }

    @Test
    fun dictationAsksForTheMicrophoneListensShowsErrorsAndFillsTheDraft() {
        // Registering a service for the RecognitionService intent is what lets the app find a
        // recognizer; the test that registers none expects the microphone to be disabled.
        val service = ComponentName("org.example.speech", "org.example.speech.Recogniser")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        start()
        tap("Speak your question")
        lateinit var request: ShadowActivity.PermissionsRequest
        scenario.onActivity { request = shadowOf(it).lastRequestedPermission }
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        // Robolectric does not answer the permission dialog, so the test grants the permission
        // first and then delivers the result to the activity itself.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        scenario.onActivity { it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED)) }
        waitFor("Listening…")
        tap("Stop dictating")
        waitFor("Listening…", gone = true)
        tap("Speak your question")
        // Errors and results are fired on the latest recognizer; ERROR_NO_MATCH must turn into the
        // retry message.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        waitFor("Didn't catch that — try again")
        tap("Speak your question")
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("how do bees dance")) })
        waitFor("how do bees dance")
        node("Send").assertExists()
    }

    @Test
    fun microphoneIsDisabledWithoutARecogniser() {
        start()
        node("Speak your question").assertIsNotEnabled()
    }

    @Test
    fun answerIsReadAloudAndStopped() {
        start()
        askAndWait()
        tts.setOnUtteranceProgressListener(null) // the engine is still speaking when Stop is tapped
        tap("Read this answer aloud")
        assertEquals(answer, shadowOf(tts).lastSpokenText)
        tap("Stop reading")
        assertTrue(shadowOf(tts).isStopped)
        node("Read this answer aloud").assertExists()
    }

    @Test
    fun feedSpeaksEachFinishedSentenceOnce() {
        val feed = SpeechFeed(Speaker(app))
        // Three growing snapshots of one answer, the last marked finished: "One." is spoken once
        // though it recurs, the partial "Tw" and "Thr" are held back, and "Three", lacking a full
        // stop, is spoken only at the finish.
        listOf("One. Tw", "One. Two. Thr", "One. Two. Three").forEachIndexed { i, text -> feed.feed(1, text, finished = i == 2) }
        assertEquals(listOf("One.", "Two.", "Three"), shadowOf(tts).spokenTextList)
    }

    @Test
    fun readAloudSwitchSpeaksTheStreamedAnswerOnce() {
        start()
        tap("Read answers aloud")
        askAndWait()
        assertEquals(listOf(answer), shadowOf(tts).spokenTextList)
    }
}
