package io.sybera.qwing.ui.screens.chats

import android.util.Log

/**
 * Push the new block state to the repository. On failure
 * the UI block state is reverted.
 */
suspend fun ChatViewModel.applyBlockToggle(newVal: Boolean) {
    try {
        if (newVal) contactRepo.blockContact(contactId)
        else        contactRepo.unblockContact(contactId)
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Block toggle failed: ${e.message}")
        // Restores the opposite of the requested value. Success leaves _isBlocked untouched here.
        _isBlocked.value = !newVal  // revert
    }
}
