package com.cymenex.bookrag.core.network

import com.cymenex.bookrag.core.auth.Session
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** JSON over HTTP to the server, with the session's bearer token. */
class ApiClient(private val baseUrlProvider: () -> String, private val session: Session) {
    /** Returns the reply's body; a non-2xx reply throws an IOException with the server's message. */
    suspend fun call(method: String, path: String, body: JSONObject? = null): String =
        withContext(Dispatchers.IO) { open(method, path, body).use { it.readText() } }

    /** Posts [body] and hands on each line of the reply as it arrives, one JSON object a line. */
    suspend fun stream(path: String, body: JSONObject, onLine: (JSONObject) -> Unit) = withContext(Dispatchers.IO) {
        open("POST", path, body).useLines { lines -> lines.filter { it.isNotBlank() }.forEach { onLine(JSONObject(it)) } }
    }

    private fun open(method: String, path: String, body: JSONObject?): BufferedReader {
        val connection = URL(baseUrlProvider() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        session.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val status = connection.responseCode
        if (status !in 200..299) {
            val reply = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            throw IOException(runCatching { JSONObject(reply).getString("error") }.getOrElse { "Server error $status" })
        }
        return connection.inputStream.bufferedReader()
    }
}
