/*
 * Maps a file id to the first message carrying it and asks the view model to download and decrypt
 * that file, with ChatFileOpener receiving the result.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.State

internal class OpenFileAction(
    val viewModel: ChatViewModel,
    val messages: State<List<MessageUi>>,
    val context: Context,
    val boxScope: BoxScope
) : (String) -> Unit {
    override fun invoke(fileId: String) {
        val message = messages.value.firstOrNull { it.fileId == fileId }
        // An id with no matching message does nothing.
        if (message != null) {
            viewModel.downloadAndDecryptFile(message.id, ChatFileOpener(context, boxScope, message))
        }
    }
}
