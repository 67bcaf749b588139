/*
 * Passes each message string to viewModel.send unchanged.
 */
package com.cymenex.bookrag.feature.chat

internal class SendMessageRef(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(message: String) { viewModel.send(message) }
}
