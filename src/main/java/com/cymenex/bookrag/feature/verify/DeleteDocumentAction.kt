/*
 * Binds one document to the delete callback as a no-argument action that calls onDelete with it.
 */
package com.cymenex.bookrag.feature.verify

internal class DeleteDocumentAction(
    private val onDelete: (VerificationDocument) -> Unit,
    private val document: VerificationDocument,
) : () -> Unit {
    override fun invoke() = onDelete(document)
}
