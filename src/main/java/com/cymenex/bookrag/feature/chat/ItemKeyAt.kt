package com.cymenex.bookrag.feature.chat

// ── LazyListScope.items lambdas as top-level classes ────────

/**
 * Maps a list index to its item's key; the index must be within items.
 */
internal class ItemKeyAt<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val invoke: Any
        val obj = this.items.get(index)
        invoke = this.key.invoke(obj)
        return invoke
    }
}
