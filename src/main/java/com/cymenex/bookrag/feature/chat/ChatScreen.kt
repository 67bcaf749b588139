package com.cymenex.bookrag.feature.chat

import android.Manifest
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** [ChatScreen]'s mark for "read aloud the answer to the question just sent", before its id is known. */
private const val NEXT_ANSWER = Long.MIN_VALUE

@Composable
fun ChatScreen(viewModel: ChatViewModel) {
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state = uiState.value
    val context = LocalContext.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val draft = rememberSaveable { mutableStateOf("") }
    val pickingSources = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<ChatSummary?>(null) }
    // The answer that the speech feed follows while it streams.
    val streamedId = remember { mutableStateOf<Long?>(null) }
    var readAloud by rememberSaveable { mutableStateOf(false) }
    val speaker = remember { Speaker(context) }
    val feed = remember { SpeechFeed(speaker) }
    val listener = remember { Listener(context) { draft.value = it } }
    DisposableEffect(Unit) {
        onDispose {
            speaker.shutdown()
            listener.destroy()
        }
    }
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) listener.start() else listener.onError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
    }
    val listState = rememberLazyListState()

    val answer = state.messages.lastOrNull()?.takeIf { !it.fromUser }
    LaunchedEffect(answer?.text, state.isStreaming) {
        if (readAloud && answer != null && streamedId.value.let { it == NEXT_ANSWER || it == answer.id }) {
            streamedId.value = answer.id
            feed.feed(answer.id, answer.text, finished = !state.isStreaming)
        }
    }
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                NavigationDrawerItem(
                    label = { Text("New chat") },
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    selected = false,
                    onClick = {
                        viewModel.newChat()
                        scope.launch { closeDrawer(drawerState) }
                    },
                )
                val chats = state.chats
                LazyColumn {
                    items(chats.size, key = ItemKeyAt({ it.id }, chats), contentType = ItemContentTypeAt(NullContentType, chats)) {
                        ChatItemContent(chats, viewModel, scope, drawerState, uiState, deleting).Content(this, it)
                    }
                }
            }
        },
    ) {
        ChatScreenScaffold(
            uiState = state,
            drawerState = drawerState,
            scope = scope,
            readAloudEnabled = readAloud,
            onReadAloudEnabledChange = {
                readAloud = it
                if (!it) speaker.stop()
            },
            viewModel = viewModel,
            draft = draft,
            listener = listener,
            canSend = draft.value.isNotBlank(),
            send = {
                feed.reset()
                streamedId.value = if (readAloud) NEXT_ANSWER else null
                SendMessageRef(viewModel)(draft.value)
                draft.value = ""
            },
            onMicClick = {
                when {
                    listener.listening -> listener.stop()
                    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> listener.start()
                    else -> askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            showSourcePicker = pickingSources,
            listState = listState,
            speaker = speaker,
            speechFeed = feed,
            lastStreamedId = streamedId,
        )
    }

    if (pickingSources.value) {
        SourcePicker(state, viewModel::toggleSource, viewModel::clearSources) { pickingSources.value = false }
    }
    deleting.value?.let { chat ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete chat?") },
            text = { Text("“${chat.title ?: "Untitled chat"}” and its messages will be deleted.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteChat(chat.id)
                    deleting.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
    state.openCitation?.let { citation ->
        AlertDialog(
            onDismissRequest = viewModel::closeCitation,
            title = { Text(citation.title) },
            text = { Text(citation.quote) },
            confirmButton = { TextButton(onClick = viewModel::closeCitation) { Text("Close") } },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreenTopBar(
    uiState: ChatUiState,
    drawerState: DrawerState,
    scope: CoroutineScope,
    readAloudEnabled: Boolean,
    onReadAloudEnabledChange: (Boolean) -> Unit,
    viewModel: ChatViewModel,
) {
    TopAppBar(
        title = {
            Text(
                uiState.chats.firstOrNull { it.id == uiState.chatId }?.title ?: "New chat",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawerState.open() } }) { Icon(Icons.Filled.Menu, contentDescription = "Chats") }
        },
        actions = {
            Text("Read aloud", style = MaterialTheme.typography.labelMedium)
            Switch(
                checked = readAloudEnabled,
                onCheckedChange = onReadAloudEnabledChange,
                modifier = Modifier.padding(horizontal = 8.dp).semantics { contentDescription = "Read answers aloud" },
            )
        },
    )
}

@Composable
internal fun EmptyState(onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Ask the library", style = MaterialTheme.typography.titleMedium)
        Text(
            "Answers cite the books and papers they quote.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        TextButton(onClick = onRetry) { Text("Reload chats and sources") }
    }
}

/** EmptyState's retry: loads the chats and sources again. */
internal class ChatScreenRetry(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.reload()
}

@Composable
internal fun UserBubble(text: String) {
    Box(Modifier.fillMaxWidth().padding(start = 48.dp), contentAlignment = Alignment.CenterEnd) {
        Text(
            text,
            Modifier.background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/** An answer with its citations; it can be read aloud once [streamed], and stopped while spoken. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnswerView(
    message: UiMessage,
    onOpenSource: (Citation) -> Unit,
    speaker: Speaker,
    streamed: Boolean,
    onStopped: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(message.text, style = MaterialTheme.typography.bodyLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            message.citations.forEach { citation ->
                AssistChip(
                    onClick = { onOpenSource(citation) },
                    label = { Text(citation.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                )
            }
        }
        if (speaker.speakingId == message.id) {
            IconButton(onClick = {
                speaker.stop()
                onStopped()
            }) { Icon(Icons.Filled.Stop, contentDescription = "Stop reading") }
        } else if (streamed && message.text.isNotEmpty()) {
            IconButton(onClick = { speaker.speak(message.id, message.text) }) {
                Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Read this answer aloud")
            }
        }
    }
}

@Composable
internal fun CorpusChipLabel(corpus: Corpus) = Text(corpus.label)

@Composable
internal fun SourcesChipLabel(libraryLabel: String, uiState: State<ChatUiState>) {
    val state = uiState.value
    Text(
        when (state.selectedSources.size) {
            0 -> "All $libraryLabel"
            1 -> state.sources.firstOrNull { it.sourceKey in state.selectedSources }?.title ?: "1 source"
            else -> "${state.selectedSources.size} $libraryLabel"
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
