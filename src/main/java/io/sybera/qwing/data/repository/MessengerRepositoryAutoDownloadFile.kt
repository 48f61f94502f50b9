/*
 * Picks a file extension from the MIME type, downloads the shared media by id and key, and stores
 * the resulting URI on the message; any exception is only logged.
 */
package io.sybera.qwing.data.repository

import android.util.Log

import io.sybera.qwing.data.remote.PendingMessageDto

/** 媒體自動下載 — 依 MIME type 選擇副檔名，下載後寫回訊息的 file URI。 */
internal suspend fun MessengerRepository.autoDownloadFile(
    fileMime: String,
    fileId: String,
    fileKey: String,
    msg: PendingMessageDto,
) {
    try {
        val ext = extensionFromMime(fileMime)
        val uri = vaultRepo.downloadSharedMedia(fileId, fileKey, ext)
        db.messageDao().updateFileUri(msg.id, uri.toString())
    } catch (e: Exception) {
        // Only the first 8 characters of the message id are logged.
        Log.w("MessengerRepo", "Auto-download failed for ${msg.id.take(8)}: ${e.message}")
    }
}
