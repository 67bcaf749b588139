package com.cymenex.bookrag.feature.chat

import com.cymenex.bookrag.feature.library.LibraryItem

/**
 * A source row's `onClick` — routes a row tap to [onToggle]
 * with the row's `sourceKey`.
 */
internal class SourcePickerRowClick(
    private val onToggle: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    /**
     * The row passes only its source key; deciding whether that adds or removes the source is left
     * to onToggle.
     */
    override fun invoke() = onToggle(item.sourceKey)
}
