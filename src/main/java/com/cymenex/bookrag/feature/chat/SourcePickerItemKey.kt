package com.cymenex.bookrag.feature.chat

import com.cymenex.bookrag.feature.library.LibraryItem

/**
 * [SourcePicker]'s per-row `LazyListScope.items` `key` — applies [key]
 * to the item of [items] at the given index.
 */
class SourcePickerItemKey(
    private val key: (LibraryItem) -> String,
    private val items: List<LibraryItem>,
) : (Int) -> Any {
    /**
     * The index must be within the list's bounds, or this throws; the list captured here must be
     * the same one the items call counts.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
