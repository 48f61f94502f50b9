/*
 * Passes a message id on to the view model's retry method.
 */
package io.sybera.qwing.ui.screens.chats

internal class RetryAction(
    val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(mid: String) {
        viewModel.retry(mid)
    }
}
