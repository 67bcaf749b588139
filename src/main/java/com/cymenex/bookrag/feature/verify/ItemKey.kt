/*
 * Turns a per-document key function into an index-based one by reading items[index] and applying
 * key to it.
 */
package com.cymenex.bookrag.feature.verify

internal class ItemKey(
    private val key: (VerificationDocument) -> Any,
    private val items: List<VerificationDocument>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
