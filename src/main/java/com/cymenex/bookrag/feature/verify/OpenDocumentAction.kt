/*
 * Binds one document to the open callback as a no-argument action that calls onOpen with it.
 */
package com.cymenex.bookrag.feature.verify

internal class OpenDocumentAction(
    private val onOpen: (VerificationDocument) -> Unit,
    private val document: VerificationDocument,
) : () -> Unit {
    override fun invoke() = onOpen(document)
}
