/*
 * Keeps the verify screen's state in one MutableStateFlow and changes it only through update, so
 * results from concurrent coroutines merge into the latest copy. Each action that talks to the
 * server launches in viewModelScope, wraps the VerifyApi call in runCatching and turns a failure
 * into the error field instead of throwing. Most actions end with refresh, which reloads the
 * document list so the server's status line, such as "3 claims, 1 checked", shows the new counts.
 */
package com.cymenex.bookrag.feature.verify

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class VerifyUiState(
    val documents: List<VerificationDocument> = emptyList(),
    val openDocument: VerificationDocument? = null,
    val claims: List<Claim> = emptyList(),
    val isSubmitting: Boolean = false,
    /** Claims sent to be checked whose checked claim has not come back. */
    val awaitingCrossCheck: Set<Long> = emptySet(),
    val error: String? = null,
)

class VerifyViewModel(private val api: VerifyApi) : ViewModel() {
    private val current = MutableStateFlow(VerifyUiState())
    val state: StateFlow<VerifyUiState> = current

    init {
        refresh()
    }

    /** Loads the documents again; the open one takes its new status. */
    private fun refresh() {
        viewModelScope.launch {
            // A failed refresh is dropped without an error; the open document is swapped for its
            // reloaded copy, or kept as it was if the new list lacks it.
            runCatching { api.documents() }.onSuccess { documents ->
                current.update { s -> s.copy(documents = documents, openDocument = s.openDocument?.let { open -> documents.firstOrNull { it.id == open.id } ?: open }) }
            }
        }
    }

    fun submit(filename: String, provenance: String, text: String) {
        // Blank text and a second submit while one is running are ignored; isSubmitting is set
        // before the launch, so a quick double tap already sees it.
        if (text.isBlank() || state.value.isSubmitting) return
        current.update { it.copy(isSubmitting = true, error = null) }
        viewModelScope.launch {
            runCatching { api.submit(filename, provenance, text) }.onFailure { e -> current.update { it.copy(error = e.message) } }
            // isSubmitting is cleared whether or not the call failed, and only then is the list
            // reloaded.
            current.update { it.copy(isSubmitting = false) }
            refresh()
        }
    }

    fun open(document: VerificationDocument) {
        // Claims are emptied first so the previous document's claims never show under the new one
        // while its own load.
        current.update { it.copy(openDocument = document, claims = emptyList(), error = null) }
        viewModelScope.launch {
            runCatching { api.claims(document.id) }
                .onSuccess { claims -> current.update { it.copy(claims = claims) } }
                .onFailure { e -> current.update { it.copy(error = e.message) } }
        }
    }

    fun closeDocument() {
        current.update { it.copy(openDocument = null, claims = emptyList(), error = null) }
        refresh()
    }

    /** Sends the claim to be checked; it waits in awaitingCrossCheck until its checked claim comes back. */
    fun openClaim(claim: Claim) = check(listOf(claim.id))

    /**
     * Only ids still in awaitingCrossCheck are sent again; the set shrinks only as each check
     * succeeds.
     */
    fun resendAllClaims() = check(state.value.awaitingCrossCheck.toList())

    private fun check(ids: List<Long>) {
        // ids join the waiting set before any call, so a failed check leaves its claim waiting:
        // tapping a claim with the server unreachable adds its id, sets "Not checked: …", and
        // resendAllClaims later retries it.
        current.update { it.copy(awaitingCrossCheck = it.awaitingCrossCheck + ids, error = null) }
        viewModelScope.launch {
            // Checks run one after another, and a failure on one id does not stop the rest.
            for (id in ids) {
                runCatching { api.check(id) }
                    .onSuccess { checked ->
                        current.update { s -> s.copy(claims = s.claims.map { if (it.id == id) checked else it }, awaitingCrossCheck = s.awaitingCrossCheck - id) }
                    }
                    .onFailure { e -> current.update { it.copy(error = "Not checked: ${e.message}") } }
            }
            refresh()
        }
    }

    fun delete(document: VerificationDocument) {
        viewModelScope.launch {
            runCatching { api.delete(document.id) }.onFailure { e -> current.update { it.copy(error = e.message) } }
            // The state is read after the call returns; if the deleted document is the one on
            // screen the view closes, otherwise the list is just reloaded.
            if (state.value.openDocument?.id == document.id) closeDocument() else refresh()
        }
    }
}
