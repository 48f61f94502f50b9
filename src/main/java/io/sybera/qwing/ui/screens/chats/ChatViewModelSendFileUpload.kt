/*
 * Uploads the file for the current contact and returns its id and key plus the name, size and MIME
 * to put in the message. Non-image files are uploaded straight from the URI, with MIME forced to
 * octet-stream when sent as a file. Images are compressed first, so their name, MIME and size come
 * from the compressed result.
 */
package io.sybera.qwing.ui.screens.chats

import android.net.Uri
import io.sybera.qwing.ui.screens.chats.ChatViewModel.UploadResult

internal suspend fun ChatViewModel.sendFileUpload(
    shouldRenderAsImage: Boolean,
    uri: Uri,
    name: String,
    mime: String,
    size: Long,
    sendAsFile: Boolean
): UploadResult =
    if (!shouldRenderAsImage) {
        val (fileId, fileKey) = vaultRepo.uploadSharedFile(uri, name, contactId)
        UploadResult(fileId, fileKey, name, size, if (sendAsFile) "application/octet-stream" else mime)
    } else {
        val compressed = mediaCompressor.compressIfImage(uri, name, mime)
        val imageName = compressed.name
        val imageMime = compressed.mime
        val imageBytes = compressed.bytes
        val (fileId, fileKey) = vaultRepo.uploadSharedBytes(imageBytes, imageName, contactId)

        UploadResult(
            fileId = fileId,
            fileKey = fileKey,
            finalName = imageName,
            finalSize = imageBytes.size.toLong(),
            finalMime = imageMime
        )
    }
