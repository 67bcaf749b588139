package com.cymenex.bookrag.feature.chat

// ── LazyListScope.items lambdas as top-level classes ────────

/**
 * Returns null for every item, so every item gets the same null value.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
