package com.cymenex.bookrag.feature.chat

import com.cymenex.bookrag.feature.library.LibraryItem

/** [SourcePicker]'s per-source `key` — the source key, used as the `LazyListScope.items` key. */
internal object SourcePickerSourceKey : (LibraryItem) -> String {
    /**
     * Source keys become LazyColumn keys, so they must be unique across the listed sources.
     */
    override fun invoke(item: LibraryItem): String = item.sourceKey
}
