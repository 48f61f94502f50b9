package io.sybera.qwing.data.repository

import android.util.Log

// Replies to a contact by pushing our own profile key; failures are only logged.
internal class ProfileKeyReplyTask(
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
            Log.w("MessengerRepo", "profile-key reply failed for ${contactId.take(8)}: ${e.message}")
        }
    }
}
