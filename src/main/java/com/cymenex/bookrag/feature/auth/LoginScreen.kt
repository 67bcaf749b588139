package com.cymenex.bookrag.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymenex.bookrag.core.network.ServerSettings
import com.cymenex.bookrag.feature.chat.CompactField

@Composable
fun LoginScreen(vm: LoginViewModel, server: ServerSettings) {
    val state by vm.state.collectAsStateWithLifecycle()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf(server.url.value) }
    // A refused address is this screen's own error; the server's come from the view model.
    var addressError by rememberSaveable { mutableStateOf<String?>(null) }
    Column(Modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("BookRag", style = MaterialTheme.typography.headlineMedium)
        CompactField(email, { email = it }, "Email", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        CompactField(password, { password = it }, "Password", visualTransformation = PasswordVisualTransformation())
        CompactField(address, { address = it }, "Server address", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        (addressError ?: state.error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                addressError = runCatching { server.update(address) }.exceptionOrNull()?.message
                if (addressError == null) vm.login(email, password)
            },
            enabled = !state.busy && email.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (state.busy) "Signing in…" else "Sign in") }
    }
}
