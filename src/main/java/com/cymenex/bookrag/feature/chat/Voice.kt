package com.cymenex.bookrag.feature.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Reads answers aloud with the device's TextToSpeech. */
class Speaker(context: Context) {
    private val tts = TextToSpeech(context, null)
    /**
     * Written where speak and stop are called and read in the listener's callbacks, which the
     * platform may make on another thread.
     */
    @Volatile private var lastUtterance: String? = null
    private var utterances = 0

    /** The message being spoken, until its last utterance is done or it is stopped. */
    var speakingId by mutableStateOf<Long?>(null)
        private set

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) {
                // Only the latest utterance ends speaking; earlier queued ones finishing leave
                // speakingId set.
                if (utteranceId == lastUtterance) speakingId = null
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = onDone(utteranceId)
        })
    }

    /** Speaks [text] of message [id]; [queue] puts it after what is being spoken instead of cutting in. */
    fun speak(id: Long, text: String, queue: Boolean = false) {
        // Id is message id and a running count, e.g. "7-3", so speaking the same message twice
        // still gets distinct ids.
        val utterance = "$id-${++utterances}"
        lastUtterance = utterance
        speakingId = id
        tts.speak(text, if (queue) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH, null, utterance)
    }

    fun stop() {
        // Cleared first so the callback for the flushed utterance no longer matches.
        lastUtterance = null
        speakingId = null
        tts.stop()
    }

    fun shutdown() = tts.shutdown()
}

/** Speaks a streaming answer sentence by sentence, each once, as the sentences are finished. */
class SpeechFeed(private val speaker: Speaker) {
    private var spoken = 0

    /** Hands on what [text] has finished since the last call; all the rest once [finished]. */
    fun feed(id: Long, text: String, finished: Boolean) {
        // End is just past the last '.', '!' or '?' followed by whitespace: "Hi. Bye" gives 3,
        // "Hi. Bye." too, until finished gives 8. No such sentence gives 0.
        val end = if (finished) text.length else text.indices.lastOrNull { text[it] in ".!?" && text.getOrNull(it + 1)?.isWhitespace() == true }?.plus(1) ?: 0
        // spoken only grows, so nothing is said twice and a shorter text says nothing.
        if (end > spoken) {
            // Queued so sentences follow one another rather than cutting each other off.
            speaker.speak(id, text.substring(spoken, end).trim(), queue = true)
            spoken = end
        }
    }

    /**
     * spoken is an offset into the previous answer's text; call before feeding another answer.
     */
    fun reset() {
        spoken = 0
    }
}

/** Dictation with the device's SpeechRecognizer: the recognised text is handed to [onText]. */
class Listener(private val context: Context, private val onText: (String) -> Unit) : RecognitionListener {
    private var recognizer: SpeechRecognizer? = null
    val available = SpeechRecognizer.isRecognitionAvailable(context)
    var listening by mutableStateOf(false)
        private set
    /** The last attempt's error, shown until the next one starts. */
    var error by mutableStateOf<String?>(null)
        private set

    /** RECORD_AUDIO must be granted first. */
    fun start() {
        error = null
        // The recognizer is created on the first start and reused after.
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(this)
            recognizer = it
        }
        speech.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
        )
        listening = true
    }

    fun stop() {
        recognizer?.stopListening()
        listening = false
    }

    fun destroy() = recognizer?.destroy()

    override fun onResults(results: Bundle) {
        listening = false
        // Only the first result is taken; no results means onText is not called.
        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let(onText)
    }

    override fun onError(code: Int) {
        listening = false
        error = when (code) {
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Didn't catch that — try again"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Voice input needs the microphone permission"
            else -> "Voice input failed (error $code)"
        }
    }

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
