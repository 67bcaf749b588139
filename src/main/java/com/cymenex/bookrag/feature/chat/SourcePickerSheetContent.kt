/*
 * Shows a modal bottom sheet where the user picks which sources the chat search is limited to.
 * Only sources marked ready are listed. A case-insensitive title filter, held in local remembered
 * state, narrows them further. The selection itself lives in ChatUiState and changes only through
 * onToggle and onClear, so checkboxes reflect whatever state the caller passes back in.
 */
package com.cymenex.bookrag.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cymenex.bookrag.core.ui.plainTextButton

/** The source-scope picker — a multiple-choice list of the user's sources. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SourcePicker(
    state: ChatUiState,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The filter text is remembered across recompositions but is not part of ChatUiState, so it
    // starts empty again whenever the sheet re-enters composition.
    var filter by remember { mutableStateOf("") }
    val eligible = state.sources.filter { it.ready }
    // A blank filter, such as only spaces, shows every eligible source; a filter of "dune" matches
    // a title like "Dune Messiah" regardless of case.
    val shown = if (filter.isBlank()) eligible
    else eligible.filter { it.title.contains(filter, ignoreCase = true) }
    // Any corpus other than BOOK gets "paper", and the plural labels below simply append "s",
    // giving "books" or "papers".
    val noun = if (state.corpus == Corpus.BOOK) "book" else "paper"

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Limit the search to",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // The clear button appears only when at least one source is selected; its label
                // treats an empty selection as searching everything.
                if (state.selectedSources.isNotEmpty()) {
                    TextButton(onClick = onClear, colors = plainTextButton()) {
                        Text("Search all ${noun}s")
                    }
                }
            }
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                placeholder = { Text("Filter by title") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                // Rows are keyed by sourceKey so each row keeps its identity as the filter changes
                // the list; Compose requires these keys to be unique within the list.
                items(shown, key = { it.sourceKey }) { source ->
                    val checked = state.selectedSources.contains(source.sourceKey)
                    // Clicking the row and clicking the checkbox both call onToggle with the same
                    // key, and the checked value is read from selectedSources, so a tick only
                    // changes once the caller updates state.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onToggle(source.sourceKey) }
                            .padding(vertical = 6.dp),
                    ) {
                        Checkbox(checked = checked, onCheckedChange = { onToggle(source.sourceKey) })
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                source.title,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A null author leaves just the title line.
                            source.author?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                // The empty message is chosen in order: having no ready sources at all wins over a
                // filter miss, so with nothing ready a typed filter still yields "No books are
                // ready to search yet."; selected sources hidden by the filter stay selected.
                if (shown.isEmpty()) {
                    item {
                        Text(
                            when {
                                state.sources.none { it.ready } -> "No ${noun}s are ready to search yet."
                                state.selectedSources.isNotEmpty() -> "No ${noun}s match — your current selection is kept."
                                else -> "No ${noun}s match."
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }
}
