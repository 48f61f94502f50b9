package io.sybera.qwing.ui.screens.chats

import android.util.Base64
import android.util.Log

/**
 * Forwards a message to another contact.
 */
internal suspend fun ChatViewModel.forwardMessageTo(msg: MessageUi, toContactId: String) {
    try {
        // Sender name shown on forwarded content: "You" if forwarding own
        // message, otherwise the current contact's display name
        val fromName = if (msg.isMe) "You" else _contactName.value
        // Any missing file field makes this a text forward, even if the other file fields are set.
        if (msg.fileId == null || msg.fileMime == null || msg.fileName == null) {
            // Plain text forward
            messengerRepo.sendForward(toContactId, msg.content, fromName)
            return
        }
        // File forward: upload the cached file again under a new id for
        // this recipient, then send a file message carrying the sender name
        val ext = msg.fileName.substringAfterLast('.', "").lowercase()
            .let { if (it.isNotEmpty() && it.length <= 6) ".$it" else "" }
        // Cache key uses the lowercased extension of 1–6 chars: "Clip.MP4" gives ".mp4"; "notes"
        // or a 7+ char extension gives "".
        val cached = vaultRepo.getMediaCacheFile(msg.fileId, ext)
        // A missing or empty cached file aborts before any upload.
        if (!cached.exists() || cached.length() == 0L) {
            _errorMessage.value = "Original file no longer available"
            return
        }
        // Size is checked before readBytes, so an oversized file is never read into memory.
        if (cached.length() > vaultRepo.maxSharedUploadBytes) {
            _errorMessage.value = oversizedFileMessage()
            return
        }
        val plainBytes = cached.readBytes()
        val (newFileId, newFileKey) = vaultRepo.uploadSharedBytes(plainBytes, msg.fileName, toContactId)
        // For videos, copy the cached thumbnail under the new id and send
        // it inline with the file message
        var thumbBase64: String? = null
        if (msg.fileMime.startsWith("video/")) {
            val thumbCache = vaultRepo.getThumbCacheFile(msg.fileId)
            if (thumbCache.exists() && thumbCache.length() > 0) {
                // A failed thumbnail copy is ignored; the inline thumbnail is still sent.
                try { thumbCache.copyTo(vaultRepo.getThumbCacheFile(newFileId), overwrite = true) } catch (e: Exception) {}
                thumbBase64 = Base64.encodeToString(thumbCache.readBytes(), Base64.NO_WRAP)
            }
        }
        // Size sent is the count of bytes actually read and uploaded.
        messengerRepo.sendFileMessage(
            toContactId,
            msg.content,
            newFileId,
            msg.fileName,
            plainBytes.size.toLong(),
            msg.fileMime,
            android.net.Uri.fromFile(cached).toString(),
            newFileKey,
            null,
            false,
            thumbBase64,
            fromName,
        )
    } catch (e: Exception) {
        // Only the first 8 characters of the recipient id reach the log.
        Log.e("ChatViewModel", "forward to ${toContactId.take(8)} failed", e)
        _errorMessage.value = "Forward failed to send"
    }
}
