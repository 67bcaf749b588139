/*
 * Lays out the chat screen as a Material3 Scaffold whose top bar, bottom input bar and body are
 * all driven by one ChatUiState. The body shows one of three things: a centered loading line, the
 * empty state, or a lazy list of messages. The bottom bar and each message row get a State holder
 * for the UI state as well as the callbacks and mutable holders passed in, so they can read the
 * newest state and write back draft text, picker visibility and the last streamed id that the
 * caller owns.
 */
package com.cymenex.bookrag.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The chat screen scaffold — top bar + bottom input bar around the
 * scrolling message list / empty state.
 */
@Composable
internal fun ChatScreenScaffold(
    uiState: ChatUiState,
    drawerState: DrawerState,
    scope: CoroutineScope,
    readAloudEnabled: Boolean,
    onReadAloudEnabledChange: (Boolean) -> Unit,
    viewModel: ChatViewModel,
    draft: MutableState<String>,
    listener: Listener,
    canSend: Boolean,
    send: () -> Unit,
    onMicClick: () -> Unit,
    showSourcePicker: MutableState<Boolean>,
    listState: LazyListState,
    speaker: Speaker,
    speechFeed: SpeechFeed,
    lastStreamedId: MutableState<Long?>,
) {
    // Returns the same State object on every recomposition with its value set to the latest
    // uiState, so the bottom bar and message rows that keep this holder read current state
    // whenever they read it.
    val uiStateRef = rememberUpdatedState(uiState)
    // Setting the content insets to zero means the padding given to the body comes only from the
    // measured top and bottom bars, with no extra system-bar inset added by the Scaffold.
    Scaffold(
        topBar = {
            ChatScreenTopBar(
                uiState = uiState,
                drawerState = drawerState,
                scope = scope,
                readAloudEnabled = readAloudEnabled,
                onReadAloudEnabledChange = onReadAloudEnabledChange,
                viewModel = viewModel,
            )
        },
        bottomBar = {
            ChatScreenBottomBar(
                draft = draft,
                listener = listener,
                canSend = canSend,
                send = send,
                tapMic = onMicClick,
                viewModel = viewModel,
                uiState = uiStateRef,
                pickingSources = showSourcePicker,
            )()
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: loading wins even when messages are already present, and the
            // empty state shows only once loading has finished with zero messages.
            when {
                // Centered inside the Box by align, overriding the Box's top-start default.
                uiState.isLoadingChat -> Text(
                    text = "Loading chat…",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Keyed on viewModel, so the same retry callback instance is reused across
                // recompositions until the view model changes.
                uiState.messages.isEmpty() -> EmptyState(
                    onRetry = remember(viewModel) { ChatScreenRetry(viewModel) },
                )

                else -> LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // Rows are keyed by message id, so row state stays attached to its message
                    // when messages are inserted or removed; ids must be unique or the lazy list
                    // rejects them. Every row shares one null content type, and each row calls
                    // Content with its index on a MessageItem built over the whole message list.
                    items(
                        count = uiState.messages.size,
                        key = { uiState.messages[it].id },
                        contentType = { _ -> null },
                    ) { index ->
                        with(
                            MessageItem(
                                items = uiState.messages,
                                viewModel = viewModel,
                                speaker = speaker,
                                feed = speechFeed,
                                uiState = uiStateRef,
                                streamedId = lastStreamedId,
                            ),
                        ) { Content(index) }
                    }
                }
            }
        }
    }
}
