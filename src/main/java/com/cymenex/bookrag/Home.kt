package com.cymenex.bookrag

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cymenex.bookrag.core.ui.plainTextButton
import com.cymenex.bookrag.feature.chat.ChatScreen
import com.cymenex.bookrag.feature.chat.ChatViewModel
import com.cymenex.bookrag.feature.verify.VerifyScreen
import com.cymenex.bookrag.feature.verify.VerifyViewModel
import kotlinx.coroutines.launch

/** The signed-in screen: Chat or Verify, with the account and sign-out below. */
@Composable
fun Home(container: AppContainer, email: String) {
    var screen by rememberSaveable { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed by account, so that another account starts afresh.
    val chat: ChatViewModel = viewModel(key = "chat $email", factory = viewModelFactory { initializer { ChatViewModel(container.chat, container.library) } })
    val verify: VerifyViewModel = viewModel(key = "verify $email", factory = viewModelFactory { initializer { VerifyViewModel(container.verify) } })
    Column(Modifier.fillMaxSize().imePadding()) {
        Box(Modifier.weight(1f)) { if (screen == 0) ChatScreen(chat) else VerifyScreen(verify) }
        Row(
            Modifier.navigationBarsPadding().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf("Chat", "Verify").forEachIndexed { index, label ->
                FilterChip(selected = screen == index, onClick = { screen = index }, label = { Text(label) })
            }
            Text(
                email,
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = { scope.launch { runCatching { container.auth.logout() } } }, colors = plainTextButton()) {
                Text("Sign out")
            }
        }
    }
}
