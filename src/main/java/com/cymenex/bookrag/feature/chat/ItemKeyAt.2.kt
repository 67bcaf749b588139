package com.cymenex.bookrag.feature.chat

// ── LazyListScope.items lambdas as top-level classes ────────

private class ItemKeyAt(
    private val key: (UiMessage) -> Any?,
    private val items: List<UiMessage>,
) : (Int) -> Any? {
    /**
     * Maps a list position to the caller's key; index must lie within items or this throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
