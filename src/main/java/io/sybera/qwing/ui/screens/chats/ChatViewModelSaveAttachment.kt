/*
 * Runs the attachment save on the IO dispatcher, then hands its success flag to the callback on
 * the caller's context.
 */
package io.sybera.qwing.ui.screens.chats

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatViewModel.saveAttachment(
    decrypted: Uri,
    msg: MessageUi?,
    onResult: (Boolean) -> Unit
) {
    val success = withContext(Dispatchers.IO) {
        saveAttachmentOk(decrypted, msg)
    }
    onResult(success)
}
