package com.cymenex.bookrag.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymenex.bookrag.feature.library.LibraryApi
import com.cymenex.bookrag.feature.library.LibraryItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class ChatUiState(
    val chatId: Long? = null,
    val chats: List<ChatSummary> = emptyList(),
    val messages: List<UiMessage> = emptyList(),
    val isStreaming: Boolean = false,
    val isLoadingChat: Boolean = false,
    val corpus: Corpus = Corpus.BOTH,
    /** The library's sources of the chosen corpus. */
    val sources: List<LibraryItem> = emptyList(),
    val selectedSources: Set<String> = emptySet(),
    val openCitation: Citation? = null,
) {
    /**
     * Only sources whose ready flag is true can be picked; sources still holds every source of the
     * corpus.
     */
    val pickableSources: List<LibraryItem> get() = sources.filter { it.ready }
}

class ChatViewModel(private val api: ChatApi, private val library: LibraryApi) : ViewModel() {
    private val current = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = current
    /**
     * The whole library as last loaded; the state's sources list is always rebuilt from it by
     * sourcesOf.
     */
    private var allSources = emptyList<LibraryItem>()

    init {
        reload()
    }

    /** Loads the chat list and the library again; a failure leaves them as they were. */
    fun reload() {
        viewModelScope.launch {
            loadChats()
            runCatching {
                allSources = library.sources()
                // The corpus is read inside the update, so a corpus chosen while the library
                // loaded still decides the filter.
                current.update { it.copy(sources = sourcesOf(it.corpus)) }
            }
        }
    }

    private suspend fun loadChats() = runCatching { api.chats() }.onSuccess { chats -> current.update { it.copy(chats = chats) } }

    fun openChat(id: Long) {
        current.update { it.copy(chatId = id, messages = emptyList(), isLoadingChat = true) }
        viewModelScope.launch {
            // A failed load shows the chat as empty, not as an error.
            val messages = runCatching { api.messages(id) }.getOrDefault(emptyList())
            current.update { it.copy(messages = messages, isLoadingChat = false) }
        }
    }

    fun newChat() = current.update { it.copy(chatId = null, messages = emptyList()) }

    fun deleteChat(id: Long) {
        viewModelScope.launch {
            runCatching { api.delete(id) }
            // Runs even when the delete failed, so the open chat is left either way.
            if (state.value.chatId == id) newChat()
            loadChats()
        }
    }

    /** Another corpus has other sources, so the selection is cleared. */
    fun setCorpus(corpus: Corpus) =
        current.update { it.copy(corpus = corpus, sources = sourcesOf(corpus), selectedSources = emptySet()) }

    fun toggleSource(sourceKey: String) = current.update {
        it.copy(selectedSources = if (sourceKey in it.selectedSources) it.selectedSources - sourceKey else it.selectedSources + sourceKey)
    }

    fun clearSources() = current.update { it.copy(selectedSources = emptySet()) }

    fun openCitation(message: UiMessage, citation: Citation) = current.update { it.copy(openCitation = citation) }

    fun closeCitation() = current.update { it.copy(openCitation = null) }

    /**
     * Shows the question at once, then the answer as it streams. Local messages get negative ids,
     * so they never clash with the server's.
     */
    fun send(text: String) {
        val question = text.trim()
        // Snapshot before the question is appended: the request uses the chat, corpus and
        // selection as they were when sent.
        val asked = state.value
        if (question.isEmpty() || asked.isStreaming) return
        // Local id is -(size + 1): with 3 messages the question gets -4.
        current.update { it.copy(messages = it.messages + UiMessage(-(it.messages.size + 1L), true, question), isStreaming = true) }
        viewModelScope.launch {
            runCatching {
                // Started carries the chat's id, which a new chat takes from here on; other events
                // keep the id there is.
                api.ask(asked.chatId, question, asked.corpus, asked.selectedSources) { event ->
                    current.update { it.copy(chatId = (event as? AnswerEvent.Started)?.chatId ?: it.chatId, messages = it.messages.answered(event)) }
                }
            }.onFailure { error ->
                current.update { it.copy(messages = it.messages + UiMessage(-(it.messages.size + 1L), false, "Couldn't get an answer: ${error.message}")) }
            }
            // Runs after success or failure, so sending is possible again; reloading the list
            // picks up a chat the server created.
            current.update { it.copy(isStreaming = false) }
            loadChats()
        }
    }

    /**
     * Delta and Cited rewrite the last message, which is the answer only once Started has appended
     * it.
     */
    private fun List<UiMessage>.answered(event: AnswerEvent): List<UiMessage> = when (event) {
        is AnswerEvent.Started -> this + UiMessage(event.messageId, false, "")
        is AnswerEvent.Delta -> dropLast(1) + last().let { it.copy(text = it.text + event.text) }
        is AnswerEvent.Cited -> dropLast(1) + last().copy(citations = event.citations)
    }

    /**
     * Matches by enum name, so Corpus entries must be named as SourceKind's; BOTH matches every
     * source.
     */
    private fun sourcesOf(corpus: Corpus) = allSources.filter { corpus == Corpus.BOTH || it.kind.name == corpus.name }
}
