package com.cymenex.bookrag.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

data class LoginUiState(val busy: Boolean = false, val error: String? = null)

class LoginViewModel(private val auth: AuthApi) : ViewModel() {
    private val current = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = current

    /** A success changes the session's account, which swaps this screen for Home. */
    fun login(email: String, password: String) {
        current.value = LoginUiState(busy = true)
        viewModelScope.launch {
            val error = runCatching { auth.login(email.trim(), password) }.exceptionOrNull()
            current.value = LoginUiState(error = error?.let { it.message ?: "Sign-in failed" })
        }
    }
}
