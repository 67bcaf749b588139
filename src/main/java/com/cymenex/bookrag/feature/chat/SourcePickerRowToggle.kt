package com.cymenex.bookrag.feature.chat

import com.cymenex.bookrag.feature.library.LibraryItem

/**
 * A source row's toggle callback — same routing as
 * [SourcePickerRowClick], ignoring the incoming `checked` value.
 */
internal class SourcePickerRowToggle(
    private val onToggle: (String) -> Unit,
    private val item: LibraryItem,
) : (Boolean) -> Unit {
    /**
     * The checked value is dropped, so a tap always flips the current selection rather than
     * setting it to a given state.
     */
    override fun invoke(checked: Boolean) = onToggle(item.sourceKey)
}
