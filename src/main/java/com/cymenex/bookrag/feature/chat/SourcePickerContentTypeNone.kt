package com.cymenex.bookrag.feature.chat

import com.cymenex.bookrag.feature.library.LibraryItem

/** [SourcePicker]'s `contentType` for a source row — always `null`. */
object SourcePickerContentTypeNone : (LibraryItem) -> Nothing? {
    /**
     * Returning null puts every source row in one shared content type for reuse.
     */
    override fun invoke(item: LibraryItem): Nothing? = null
}
