/*
 * Renders one chat summary as a navigation drawer row inside a lazy list, picking the chat from
 * the list it was built with by index. The row is highlighted when its id matches the chat id in
 * the current UI state. Tapping the row opens that chat through the view model and then closes the
 * drawer in a launched coroutine. The delete badge only stores the chat in the shared deleting
 * state, rather than deleting it directly.
 */
package com.cymenex.bookrag.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatItemContent(
    private val items: List<ChatSummary>,
    private val viewModel: ChatViewModel,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val chatState: State<ChatUiState>,
    private val deletingState: MutableState<ChatSummary?>
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val chat = items[index]
        // Reading chatState.value during composition means a change of the current chat id
        // recomposes the row and moves the highlight.
        val selected = chatState.value.chatId == chat.id
        NavigationDrawerItem(
            label = {
                Text(
                    text = chat.title ?: "Untitled chat",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            selected = selected,
            onClick = remember(viewModel, chat, coroutineScope, drawerState) { {
                viewModel.openChat(chat.id)
                // Close is a suspend call and onClick is not, so it is launched; openChat runs
                // first without waiting for the animation.
                coroutineScope.launch { closeDrawer(drawerState) }
            } },
            badge = {
                IconButton(onClick = remember(chat) {
                    { deletingState.value = chat }
                }) { Icon(Icons.Filled.Delete, contentDescription = "Delete ${chat.title ?: "Untitled chat"}") }
            }
        )
    }
}
