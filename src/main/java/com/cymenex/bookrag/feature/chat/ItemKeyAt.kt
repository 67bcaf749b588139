/*
 * Maps a list index to its item's key; the index must be in range.
 */
package com.cymenex.bookrag.feature.chat

internal class ItemKeyAt<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
