package io.sybera.qwing.data.remote

// ---------------------------------------------------------------
// Contact DTOs
// ---------------------------------------------------------------

data class ContactDto(
    val id: String,
    val contactId: String,
    val contactPublicKey: String,
    val addedAt: String,
    val username: String? = null,
    val encryptedProfile: String? = null,
    val profileVersion: Int = 0
)
