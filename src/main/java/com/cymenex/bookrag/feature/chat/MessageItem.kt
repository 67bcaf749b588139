package com.cymenex.bookrag.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class MessageItem(
    private val items: List<UiMessage>,
    private val viewModel: ChatViewModel,
    private val speaker: Speaker,
    private val feed: SpeechFeed,
    private val uiState: State<ChatUiState>,
    private val streamedId: MutableState<Long?>,
) {
    /**
     * Renders one message: a user bubble, or an answer with citations. The answer's
     * reset callback clears the speech feed and forgets the streamed message id.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index comes from the lazy list and must stay within items; a stale list throws here.
        val message = items[index]
        if (message.fromUser) {
            UserBubble(text = message.text)
        } else {
            // streamed is true for every answer once no stream is running, and false for all of
            // them during one, not just the newest.
            AnswerView(
                message = message,
                onOpenSource = { citation -> viewModel.openCitation(message, citation) },
                speaker = speaker,
                streamed = !uiState.value.isStreaming,
                onStopped = {
                    feed.reset()
                    streamedId.value = null
                },
            )
        }
    }
}
