/*
 * Starts a vault upload; it is unshared with no recipient unless these are given.
 */
package io.sybera.qwing.data.remote

data class VaultUploadInitRequest(
    val fileHash: String,
    val sizeBytes: Int,
    val encryptedMetadata: String? = null,
    val isShared: Boolean = false,
    val recipientId: String? = null
)
