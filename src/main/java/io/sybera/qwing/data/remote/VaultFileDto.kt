/*
 * Describes one stored vault file: its storage key, byte size and optional encrypted metadata.
 */
package io.sybera.qwing.data.remote

data class VaultFileDto(
    val id: String,
    val storageKey: String,
    val sizeBytes: Long,
    val encryptedMetadata: String?,
    val createdAt: String
)
