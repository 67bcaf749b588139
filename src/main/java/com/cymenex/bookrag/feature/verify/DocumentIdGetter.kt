/*
 * Maps a document to its numeric id, which fits ItemKey's per-document key function.
 */
package com.cymenex.bookrag.feature.verify

internal object DocumentIdGetter : (VerificationDocument) -> Long {
    override fun invoke(d: VerificationDocument): Long = d.id
}
