package com.cymenex.bookrag.feature.chat

/**
 * Returns null for every item, so every item gets the same null value.
 */
internal val NullItemKey: (item: Any?) -> Any? = { null }
