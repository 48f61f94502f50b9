package io.sybera.qwing.ui.screens.chats

import android.util.Log

/**
 * Deletes a message in the group, for everyone in the chat, or only
 * locally, and reports a failure through the error message.
 */
internal suspend fun ChatViewModel.deleteMessageAndReport(forEveryone: Boolean, messageId: String) {
    try {
        when {
            // Group check must come first, or a group delete for everyone would take the
            // one-to-one path.
            forEveryone && isGroupThread -> messengerRepo.deleteGroupMessage(contactId, messageId)
            forEveryone -> messengerRepo.sendDeleteForEveryone(contactId, messageId)
            else -> messengerRepo.deleteMessage(messageId)
        }
    } catch (e: Exception) {
        Log.e("ChatViewModel", "delete failed", e)
        // Only one error is reported, worded by whether the delete was remote or local.
        _errorMessage.value = if (forEveryone) "Delete failed to reach the other side"
                              else "Failed to remove message locally"
    }
}
