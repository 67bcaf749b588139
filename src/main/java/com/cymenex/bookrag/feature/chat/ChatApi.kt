package com.cymenex.bookrag.feature.chat

import com.cymenex.bookrag.core.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/** What a question searches: the books, the papers, or both. */
enum class Corpus(val label: String) { BOOK("Books"), PAPER("Papers"), BOTH("Both") }

data class ChatSummary(val id: Long, val title: String?)

/** A source an answer cites, with the passage it quotes. */
data class Citation(val sourceKey: String, val title: String, val quote: String)

data class UiMessage(val id: Long, val fromUser: Boolean, val text: String, val citations: List<Citation> = emptyList())

/** One line of a streamed answer. */
sealed interface AnswerEvent {
    data class Started(val chatId: Long, val messageId: Long) : AnswerEvent
    data class Delta(val text: String) : AnswerEvent
    data class Cited(val citations: List<Citation>) : AnswerEvent
}

interface ChatApi {
    suspend fun chats(): List<ChatSummary>
    suspend fun messages(chatId: Long): List<UiMessage>
    suspend fun delete(chatId: Long)
    /** Asks in [chatId], or in a new chat when null; [onEvent] gets the answer as it streams. */
    suspend fun ask(chatId: Long?, question: String, corpus: Corpus, sources: Set<String>, onEvent: (AnswerEvent) -> Unit)
}

class HttpChatApi(private val client: ApiClient) : ChatApi {
    override suspend fun chats(): List<ChatSummary> = JSONArray(client.call("GET", "/chats")).objects().map {
        ChatSummary(it.getLong("id"), if (it.isNull("title")) null else it.getString("title"))
    }

    override suspend fun messages(chatId: Long): List<UiMessage> =
        JSONObject(client.call("GET", "/chats/$chatId")).getJSONArray("messages").objects().map {
            UiMessage(it.getLong("id"), it.getBoolean("from_user"), it.getString("text"), citations(it.optJSONArray("citations")))
        }

    override suspend fun delete(chatId: Long) {
        client.call("DELETE", "/chats/$chatId")
    }

    override suspend fun ask(chatId: Long?, question: String, corpus: Corpus, sources: Set<String>, onEvent: (AnswerEvent) -> Unit) {
        val body = JSONObject()
            .put("chat_id", chatId ?: JSONObject.NULL)
            .put("question", question)
            .put("corpus", corpus.name.lowercase())
            .put("sources", JSONArray(sources.toList()))
        client.stream("/chats/ask", body) {
            when {
                it.has("chat_id") -> onEvent(AnswerEvent.Started(it.getLong("chat_id"), it.getLong("message_id")))
                it.has("delta") -> onEvent(AnswerEvent.Delta(it.getString("delta")))
                it.has("citations") -> onEvent(AnswerEvent.Cited(citations(it.getJSONArray("citations"))))
            }
        }
    }

    private fun citations(array: JSONArray?) = array?.objects().orEmpty().map {
        Citation(it.getString("source_key"), it.getString("title"), it.getString("quote"))
    }
}

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
