package io.sybera.qwing.data.repository

import android.util.Log

// Reply to an incoming profile-key request by pushing our own key back.
internal class ProfileKeyRequestReplyTask(
    private val repository: MessengerRepository,
    private val contactId: String
) {
    /**
     * Any exception is logged and swallowed, so a failed reply never reaches the caller.
     */
    suspend fun run() {
        try {
            repository.sendProfileKey(contactId)
        } catch (e: Exception) {
            Log.w("MessengerRepo", "profile-key request reply failed for ${contactId.take(8)}: ${e.message}")
        }
    }
}
