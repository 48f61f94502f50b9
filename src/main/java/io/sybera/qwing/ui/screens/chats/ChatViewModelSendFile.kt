/*
 * Sends a picked file to the current contact: it checks the size, uploads with retry, optionally
 * caches a video thumbnail, then posts the file message. Any exception in these steps is logged
 * and shown as an error message instead of being thrown.
 */
package io.sybera.qwing.ui.screens.chats

import android.net.Uri
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatViewModel.sendFile(uri: Uri, name: String, mime: String, size: Long, sendAsFile: Boolean, viewOnce: Boolean) {
    try {
        val isVideo = mime.startsWith("video/") && !sendAsFile
        // Setting sendAsFile turns off both image rendering and video thumbnails, so a photo sent
        // as a file takes the plain upload path.
        val shouldRenderAsImage = mime.startsWith("image/") && !sendAsFile

        // Only non-image uploads are checked against the limit here, because images are compressed
        // before upload.
        if (!shouldRenderAsImage && size > vaultRepo.maxSharedUploadBytes) {
            _errorMessage.value = oversizedFileMessage()
            return
        }
        val (fileId, fileKey, finalName, finalSize, finalMime) = retryTransientFileUpload { sendFileUpload(shouldRenderAsImage, uri, name, mime, size, sendAsFile) }
        val thumbnail: String?
        // View-once videos are sent without a cached preview thumbnail
        if (isVideo && !viewOnce) {
            thumbnail = withContext(Dispatchers.IO) { sendFileVideoThumb(uri) }
            if (thumbnail != null) {
                try {
                    // The thumbnail cache is best effort: a decode or write failure is swallowed,
                    // and the same Base64 string is still sent with the message.
                    val thumbBytes = Base64.decode(thumbnail, Base64.NO_WRAP)
                    val thumbnailCacheFile = vaultRepo.getThumbCacheFile(fileId)
                    thumbnailCacheFile.writeBytes(thumbBytes)
                    vaultRepo.trimMediaCache()
                } catch (_: Exception) {}
            }
        } else {
            thumbnail = null
        }
        messengerRepo.sendFileMessage(
            contactId = contactId,
            content = if (shouldRenderAsImage) "" else finalName,
            fileId = fileId,
            fileName = finalName,
            fileSize = finalSize,
            fileMime = finalMime,
            fileUri = uri.toString(),
            fileKey = fileKey,
            selfDestructSecs = _selfDestructSecs.value,
            videoThumbBase64 = thumbnail,
            viewOnce = viewOnce
        )
    } catch (e: Exception) {
        Log.e("ChatViewModel", "sendFile failed", e)
        _errorMessage.value = "Failed to send file: ${e.message ?: "unknown error"}"
    }
}
