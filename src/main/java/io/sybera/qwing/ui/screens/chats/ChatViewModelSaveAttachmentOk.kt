/*
 * Writes the attachment to the media store, logging any exception and returning false; a null
 * message passes null name and MIME.
 */
package io.sybera.qwing.ui.screens.chats

import android.net.Uri
import android.util.Log

internal fun ChatViewModel.saveAttachmentOk(
    decrypted: Uri,
    msg: MessageUi?
): Boolean = try {
    writeToMediaStore(decrypted, msg?.fileName, msg?.fileMime)
} catch (e: Exception) {
    Log.e("ChatViewModel", "saveAttachment failed", e)
    false
}
