package io.sybera.qwing.data.remote

/**
 * Defaults describe a private upload: no metadata, not shared, no recipient.
 */
data class VaultUploadInitRequest(
    val ciphertextHash: String,
    val sizeBytes: Long,
    val encryptedMetadata: String? = null,
    val isShared: Boolean = false,
    val recipientId: String? = null
)
