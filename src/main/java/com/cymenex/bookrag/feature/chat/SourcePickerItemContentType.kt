package com.cymenex.bookrag.feature.chat

import com.cymenex.bookrag.feature.library.LibraryItem

/**
 * [SourcePicker]'s per-row `contentType` — applies [contentType] to the
 * item of [items] at the given index.
 */
class SourcePickerItemContentType(
    private val contentType: (LibraryItem) -> Any?,
    private val items: List<LibraryItem>,
) : (Int) -> Any? {
    /**
     * The index is looked up in the captured list, so the list must match the count given to the
     * items call, or an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
