/*
 * Draws the single placeholder line shown in the source picker's list when it has no rows, with
 * wording chosen from the ChatUiState captured at construction.
 */
package com.cymenex.bookrag.feature.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * [SourcePicker]'s empty-state line: either the library has no pickable
 * sources at all, or none of them match.
 */
internal class SourcePickerEmptyText(
    private val state: ChatUiState,
    private val noun: String,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Takes the LazyItemScope only to match the item-content function type and does not use it.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // An empty pickableSources list gives, for a noun of "books", "No books in the library
        // yet."; any non-empty list gives "Nothing matches.", on the assumption that the caller
        // shows this only when a filter left no rows.
        Text(
            if (state.pickableSources.isEmpty()) "No $noun in the library yet." else "Nothing matches.",
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
