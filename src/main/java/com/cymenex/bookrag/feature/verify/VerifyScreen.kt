/*
 * Draws the verify feature from VerifyViewModel's state: the list of submitted documents, or the
 * claims of the open one. Text reaches the view model in two ways, through a paste dialog or a
 * file chosen with the system document picker, and both end in viewModel.submit with a name and a
 * provenance of "Pasted" or "File". Which dialog is showing (pasting, deleting) is local Compose
 * state, while the lists only change when the view model's state flow emits. VerdictBadge,
 * verdictColor and DocumentMenu are small helpers for a claim's verdict label and the open
 * document's action menu.
 */
package com.cymenex.bookrag.feature.verify

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun VerifyScreen(viewModel: VerifyViewModel) {
    // The State object itself is kept alongside its value because the top bar is handed the State.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state = uiState.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // pasting and deleting are MutableState objects rather than delegated vars so they can be
    // passed to the top bar and to the item actions that set them.
    val pasting = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<VerificationDocument?>(null) }
    // OpenDocument hands back null when the picker is cancelled, and then nothing is submitted.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            val resolver = context.contentResolver
            // Both the name lookup and the full read of the stream run on the IO dispatcher; the
            // pair comes back to the launch's context for submit.
            val (name, text) = withContext(Dispatchers.IO) {
                val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                (name ?: uri.lastPathSegment ?: "File") to resolver.openInputStream(uri)?.use { it.reader().readText() }.orEmpty()
            }
            viewModel.submit(name, "File", text)
        }
    }

    // A zero contentWindowInsets means the padding passed to the content only makes room for the
    // top bar, not for system bars.
    Scaffold(
        topBar = {
            VerifyScreenTopBar(pasting, state.openDocument, uiState, { pickFile.launch(arrayOf("text/*")) }, deleting, viewModel)
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // An error shows above whichever list is on screen, until the view model clears it.
            state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // openDocument picks the view: null shows the document list, anything else shows that
            // document's claims.
            if (state.openDocument == null) {
                val documents = state.documents
                // The hint shows only for an empty list, in which case items with size 0 adds no
                // rows.
                if (documents.isEmpty()) item { Text("Paste a text or open a file to check its claims against the library.") }
                items(documents.size, key = ItemKey(DocumentIdGetter, documents), contentType = ItemContentType(NoContentType, documents)) {
                    val document = documents[it]
                    // Each row reads "provenance • status", e.g. "Pasted • 3 claims, 0 checked";
                    // the trailing button's action only gets a setter for deleting, and the
                    // confirmation dialog below does the actual delete.
                    ListItem(
                        headlineContent = { Text(document.filename) },
                        supportingContent = { Text("${document.provenance} • ${document.status}") },
                        trailingContent = {
                            IconButton(onClick = DeleteDocumentAction({ deleting.value = it }, document)) { DeleteIconContent(document)() }
                        },
                        modifier = Modifier.clickable(onClick = OpenDocumentAction(OpenDocumentReference(viewModel), document)),
                    )
                }
            } else {
                val claims = state.claims
                // Claims are keyed by id, so a claim replaced after its check keeps its place and
                // its row state.
                items(claims.size, key = { claims[it].id }) { ClaimItem(claims, OpenClaimReference(viewModel)).invoke(this, it) }
            }
        }
    }

    // The dialog's text is remembered inside this branch, so it starts empty each time the dialog
    // opens.
    if (pasting.value) {
        var text by remember { mutableStateOf("") }
        // Check is enabled only for non-blank text; the document is named after the first line of
        // the trimmed text cut to 40 characters, so a one-line paste is named by its first 40
        // characters.
        AlertDialog(
            onDismissRequest = { pasting.value = false },
            title = { Text("Paste a text") },
            text = { OutlinedTextField(text, { text = it }, placeholder = { Text("The text whose claims to check") }, minLines = 4, maxLines = 10) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.submit(text.trim().lineSequence().first().take(40), "Pasted", text)
                        pasting.value = false
                    },
                    enabled = text.isNotBlank(),
                ) { Text("Check") }
            },
            dismissButton = { TextButton(onClick = { pasting.value = false }) { Text("Cancel") } },
        )
    }
    // A document in deleting shows the confirmation; Cancel, dismissing and Delete all clear it,
    // and only Delete calls the view model.
    deleting.value?.let { document ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete ${document.filename}?") },
            text = { Text("The document and its checked claims will be deleted.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.delete(document)
                    deleting.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
}

@Composable
internal fun VerdictBadge(verdict: String) {
    // Turns a verdict such as partially_supported into "Partially supported" on a rounded pill of
    // the verdict's colour.
    Text(
        verdict.replace('_', ' ').replaceFirstChar { it.uppercase() },
        Modifier.background(verdictColor(verdict), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Each of the three verdicts the server sends has its own colour; any other string gets a fallback
 * colour instead of failing.
 */
internal fun verdictColor(verdict: String): Color = when (verdict) {
    "supported" -> Color(0xFF2E7D32)
    "partially_supported" -> Color(0xFFA15C00)
    "unsupported" -> Color(0xFFC62828)
    else -> Color(0xFF616161)
}

/** The open document's actions; resending is offered only while claims wait to be checked. */
@Composable
internal fun DocumentMenu(
    document: VerificationDocument,
    hasSentClaims: Boolean,
    onEdit: (VerificationDocument) -> Unit,
    onResend: () -> Unit,
    onDelete: () -> Unit,
) {
    // open is remembered per menu, so each menu instance tracks its own expansion.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "Document actions") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before running its callback.
            DropdownMenuItem(text = { Text("Edit") }, onClick = {
                open = false
                onEdit(document)
            })
            // Resend is shown but disabled while hasSentClaims is false.
            DropdownMenuItem(text = { Text("Resend waiting claims") }, enabled = hasSentClaims, onClick = {
                open = false
                onResend()
            })
            DropdownMenuItem(text = { Text("Delete") }, onClick = {
                open = false
                onDelete()
            })
        }
    }
}
