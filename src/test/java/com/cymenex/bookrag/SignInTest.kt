package com.cymenex.bookrag

import com.cymenex.bookrag.core.auth.KeystoreSecretStore
import com.cymenex.bookrag.core.auth.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTest() {
    private fun signIn(password: String, address: String = server.url) {
        start(signedIn = false)
        type(EMAIL, 0)
        type(password, 1)
        type(address, 2)
        tap("Sign in")
    }

    @Test
    fun signsInStaysSignedInAcrossARestartAndSignsOut() {
        signIn(PASSWORD)
        waitFor("Sign out")
        node(EMAIL).assertExists()
        // A fresh Session over a new store reads the saved account, as after a restart.
        assertEquals(EMAIL, Session(KeystoreSecretStore(app)).account.value?.email)
        tap("Sign out")
        waitFor("Server address")
        assertNull(Session(KeystoreSecretStore(app)).account.value)
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        signIn("wrong")
        waitFor("Wrong email or password")
        node("Sign out").assertDoesNotExist()
    }

    @Test
    fun plainHttpAddressIsRefused() {
        signIn(PASSWORD, server.url.replace("https://", "http://"))
        waitFor("The server address must start with https://")
        assertEquals("https://server.example", app.container.server.url.value)
    }
}
