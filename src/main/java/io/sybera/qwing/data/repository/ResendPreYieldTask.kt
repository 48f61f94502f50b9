package io.sybera.qwing.data.repository

// Resends the outbound messages queued before yielding to the contact's session.
internal class ResendPreYieldTask(
    private val repository: MessengerRepository,
    private val contactId: String,
    private val myIdentityKey: String
) {
    /**
     * Unlike the profile-key tasks, this catches nothing, so any failure reaches the caller.
     */
    suspend fun run() {
        repository.resendPreYieldOutbound(contactId, myIdentityKey)
    }
}
