package com.cymenex.bookrag.core.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class Account(val email: String)

/** The signed-in account and its token, written through the store so a restart stays signed in. */
class Session(private val store: KeystoreSecretStore) {
    /** The bearer token the client sends; null when signed out. */
    var token: String? = store.get(TOKEN)
        private set
    private val current = MutableStateFlow(token?.let { store.get(EMAIL) }?.let(::Account))
    val account: StateFlow<Account?> = current

    fun signIn(token: String, email: String) {
        store.put(TOKEN, token)
        store.put(EMAIL, email)
        this.token = token
        current.value = Account(email)
    }

    fun signOut() {
        store.put(TOKEN, null)
        store.put(EMAIL, null)
        token = null
        current.value = null
    }

    private companion object {
        const val TOKEN = "token"
        const val EMAIL = "email"
    }
}
