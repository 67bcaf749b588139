package com.cymenex.bookrag.feature.auth

import com.cymenex.bookrag.core.auth.Session
import com.cymenex.bookrag.core.network.ApiClient
import org.json.JSONObject

interface AuthApi {
    suspend fun login(email: String, password: String)
    suspend fun logout()
}

class HttpAuthApi(private val client: ApiClient, private val session: Session) : AuthApi {
    override suspend fun login(email: String, password: String) {
        val reply = JSONObject(client.call("POST", "/auth/login", JSONObject().put("email", email).put("password", password)))
        session.signIn(reply.getString("token"), reply.getString("email"))
    }

    /** Signs out here even when the server can't be told. */
    override suspend fun logout() {
        try {
            client.call("POST", "/auth/logout")
        } finally {
            session.signOut()
        }
    }
}
