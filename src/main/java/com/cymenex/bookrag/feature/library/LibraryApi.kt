/*
 * Fetches the library's source list from the server through ApiClient and turns each JSON object
 * into a LibraryItem; HttpLibraryApi is the one shown implementation of LibraryApi.
 */
package com.cymenex.bookrag.feature.library

import com.cymenex.bookrag.core.network.ApiClient
import org.json.JSONArray

enum class SourceKind { BOOK, PAPER }

data class LibraryItem(val sourceKey: String, val title: String, val author: String?, val kind: SourceKind, val ready: Boolean)

interface LibraryApi {
    suspend fun sources(): List<LibraryItem>
}

class HttpLibraryApi(private val client: ApiClient) : LibraryApi {
    override suspend fun sources(): List<LibraryItem> {
        val array = JSONArray(client.call("GET", "/library"))
        return List(array.length()) {
            val o = array.getJSONObject(it)
            // A JSON null author becomes a Kotlin null; kind is upper-cased before valueOf, so
            // "paper" becomes PAPER, and any other word makes valueOf throw and fails the whole
            // call.
            LibraryItem(
                sourceKey = o.getString("source_key"),
                title = o.getString("title"),
                author = if (o.isNull("author")) null else o.getString("author"),
                kind = SourceKind.valueOf(o.getString("kind").uppercase()),
                ready = o.getBoolean("ready"),
            )
        }
    }
}
