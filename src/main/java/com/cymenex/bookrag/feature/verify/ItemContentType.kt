/*
 * Turns a per-document content-type function into an index-based one by reading items[index] and
 * applying contentType to it.
 */
package com.cymenex.bookrag.feature.verify

internal class ItemContentType(
    private val contentType: (VerificationDocument) -> Any?,
    private val items: List<VerificationDocument>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
