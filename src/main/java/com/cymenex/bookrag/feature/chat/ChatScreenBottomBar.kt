/*
 * Draws the chat's bottom area: a horizontally scrolling row of filter chips above the ChatInput
 * field. There is one chip per Corpus entry, plus a sources chip. State is read from uiState on
 * each composition. Corpus clicks go to viewModel.setCorpus, while the sources chip only sets
 * pickingSources to true. The text being typed lives in the shared draft state, which the input
 * both reads and writes, and send and mic taps go straight to the send and tapMic callbacks.
 */
package com.cymenex.bookrag.feature.chat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Corpus and source chips above the chat input. */
internal class ChatScreenBottomBar(
    private val draft: MutableState<String>,
    private val listener: Listener,
    private val canSend: Boolean,
    private val send: () -> Unit,
    private val tapMic: () -> Unit,
    private val viewModel: ChatViewModel,
    private val uiState: State<ChatUiState>,
    private val pickingSources: MutableState<Boolean>,
) {
    /**
     * Calling the instance composes the bar, and it recomposes when uiState.value, draft.value or
     * the listener's fields change.
     */
    @Composable
    operator fun invoke() {
        // The background is applied before the padding, so the colour also fills the 12dp sides
        // and 8dp bottom, with no top padding.
        Column(
            Modifier
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 12.dp, vertical = 0.dp)
                .padding(bottom = 8.dp),
        ) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every Corpus entry gets a chip, BOTH included. All chips are disabled while
                // isStreaming is true.
                Corpus.entries.forEach { corpus ->
                    FilterChip(
                        selected = uiState.value.corpus == corpus,
                        onClick = { viewModel.setCorpus(corpus) },
                        label = { CorpusChipLabel(corpus = corpus) },
                        enabled = !uiState.value.isStreaming,
                    )
                }
                // The source chip is offered only when a single library is selected.
                if (uiState.value.corpus != Corpus.BOTH) {
                    // It shows as selected once any source is chosen, and its label uses the
                    // lowercased corpus label.
                    FilterChip(
                        selected = uiState.value.selectedSources.isNotEmpty(),
                        onClick = { pickingSources.value = true },
                        label = {
                            SourcesChipLabel(
                                libraryLabel = uiState.value.corpus.label.lowercase(),
                                uiState = uiState,
                            )
                        },
                        enabled = !uiState.value.isStreaming,
                    )
                }
            }
            // Sending needs canSend and neither streaming nor loading a chat; for example, canSend
            // true with isLoadingChat true still disables it.
            ChatInput(
                draft = draft.value,
                onDraft = { draft.value = it },
                placeholder =
                    when {
                        // Listening takes precedence, then a non-null listener error, then the
                        // default prompt.
                        listener.listening -> "Listening…"
                        else -> listener.error ?: "Ask the library a question…"
                    },
                isDictating = listener.listening,
                sendEnabled = canSend && !(uiState.value.isStreaming || uiState.value.isLoadingChat),
                micUnavailable = !listener.available,
                onSend = send,
                onMic = tapMic,
                modifier = Modifier,
            )
        }
    }
}
