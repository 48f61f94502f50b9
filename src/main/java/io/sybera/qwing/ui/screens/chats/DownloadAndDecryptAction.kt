/*
 * Adapts a message id and URI callback into the view model's downloadAndDecryptFile call.
 */
package io.sybera.qwing.ui.screens.chats

import android.net.Uri

internal class DownloadAndDecryptAction(
    val viewModel: ChatViewModel
) : (String, (Uri?) -> Unit) -> Unit {
    override fun invoke(messageId: String, callback: (Uri?) -> Unit) {
        viewModel.downloadAndDecryptFile(messageId, callback)
    }
}
