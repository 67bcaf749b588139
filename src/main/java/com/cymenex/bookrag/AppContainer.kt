package com.cymenex.bookrag

import android.app.Application
import com.cymenex.bookrag.core.auth.KeystoreSecretStore
import com.cymenex.bookrag.core.auth.Session
import com.cymenex.bookrag.core.network.ApiClient
import com.cymenex.bookrag.core.network.ServerSettings
import com.cymenex.bookrag.feature.auth.AuthApi
import com.cymenex.bookrag.feature.auth.HttpAuthApi
import com.cymenex.bookrag.feature.chat.ChatApi
import com.cymenex.bookrag.feature.chat.HttpChatApi
import com.cymenex.bookrag.feature.library.HttpLibraryApi
import com.cymenex.bookrag.feature.library.LibraryApi
import com.cymenex.bookrag.feature.verify.HttpVerifyApi
import com.cymenex.bookrag.feature.verify.VerifyApi

/** Hand-rolled DI graph (no Hilt) — one instance of each dependency for the whole app. */
class AppContainer(app: Application) {
    /**
     * Session reads and writes its secrets through a keystore-backed store bound to the
     * application context, so it outlives any single activity.
     */
    val session: Session = Session(KeystoreSecretStore(app))
    /**
     * Starts at the default URL; with allowHttp false, plain HTTP server addresses are not meant
     * to be accepted.
     */
    val server: ServerSettings = ServerSettings(app, defaultUrl = "https://server.example", allowHttp = false)

    // Resolved per call, so a changed server URL applies without recreating the client.
    private val client = ApiClient(baseUrlProvider = { server.url.value }, session = session)

    /**
     * Auth also gets the session directly so login and logout can change the signed-in account.
     */
    val auth: AuthApi = HttpAuthApi(client, session)
    /**
     * All four APIs share one client, so base URL and session handling stay consistent across
     * features.
     */
    val chat: ChatApi = HttpChatApi(client)
    val library: LibraryApi = HttpLibraryApi(client)
    val verify: VerifyApi = HttpVerifyApi(client)
}
