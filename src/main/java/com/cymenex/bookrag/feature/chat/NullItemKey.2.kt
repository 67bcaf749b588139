package com.cymenex.bookrag.feature.chat

// ── LazyListScope.items lambdas as top-level classes ────────

private object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null makes the list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
