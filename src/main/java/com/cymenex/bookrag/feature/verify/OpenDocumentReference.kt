/*
 * Adapts a VerifyViewModel into a (VerificationDocument) -> Unit callback; each call passes the
 * document straight to open.
 */
package com.cymenex.bookrag.feature.verify

/**
 * Function reference to [VerifyViewModel.open].
 */
internal class OpenDocumentReference(private val viewModel: VerifyViewModel) : (VerificationDocument) -> Unit {
    override fun invoke(document: VerificationDocument) {
        viewModel.open(document)
    }
}
