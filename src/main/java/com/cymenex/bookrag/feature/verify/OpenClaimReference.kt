/*
 * Adapts a VerifyViewModel into a (Claim) -> Unit callback; each call passes the claim to
 * openClaim.
 */
package com.cymenex.bookrag.feature.verify

/**
 * Function reference to [VerifyViewModel.openClaim].
 */
internal class OpenClaimReference(private val viewModel: VerifyViewModel) : (Claim) -> Unit {
    override fun invoke(claim: Claim) {
        viewModel.openClaim(claim)
    }
}
