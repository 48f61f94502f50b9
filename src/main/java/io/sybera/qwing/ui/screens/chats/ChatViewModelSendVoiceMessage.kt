/*
 * Sends a recorded voice clip as a file message. It checks the size limit, uploads the audio to
 * shared storage, and then posts a message carrying the upload's id and key. The work runs in the
 * view model's scope, and any failure shows up through the error message state.
 */
package io.sybera.qwing.ui.screens.chats

import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun ChatViewModel.sendVoiceMessage(
    uri: Uri, durationMs: Long, size: Long
) {
    viewModelScope.launch {
        try {
            // An oversized clip stops here, before any upload starts.
            if (size > vaultRepo.maxSharedUploadBytes) {
                _errorMessage.value = oversizedFileMessage()
                return@launch
            }
            val fileName = "voice_message.m4a"
            val (fileId, fileKey) = vaultRepo.uploadSharedFile(uri, fileName, contactId)
            // The label rounds the duration down to whole seconds, with a floor of one: 2500 ms
            // gives "voice:2s" and 400 ms gives "voice:1s".
            messengerRepo.sendFileMessage(
                contactId,
                "voice:${maxOf(1L, durationMs / 1000)}s",
                fileId,
                fileName,
                size,
                "audio/m4a",
                uri.toString(),
                fileKey,
                _selfDestructSecs.value,
                true
            )
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Voice message send failed: ${e.message}")
            _errorMessage.value = "Failed to send voice message"
        }
    }
}
