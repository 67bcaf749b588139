package com.cymenex.bookrag.core.network

import android.app.Application
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The server's address, saved across starts. */
class ServerSettings(app: Application, defaultUrl: String, private val allowHttp: Boolean) {
    private val prefs = app.getSharedPreferences("server", Context.MODE_PRIVATE)
    private val current = MutableStateFlow(prefs.getString(URL, null) ?: defaultUrl)
    val url: StateFlow<String> = current

    /** Saves [url]; throws IllegalArgumentException, with a message to show, for an address it refuses. */
    fun update(url: String) {
        val trimmed = url.trim().trimEnd('/')
        require(trimmed.startsWith("https://") || (allowHttp && trimmed.startsWith("http://"))) {
            "The server address must start with https://"
        }
        prefs.edit().putString(URL, trimmed).apply()
        current.value = trimmed
    }

    private companion object {
        const val URL = "url"
    }
}
