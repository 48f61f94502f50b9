package io.sybera.qwing.domain.model

/** A file stored in the vault. */
data class VaultFile(
    val id: String,
    val name: String,
    val size: Long,
    val type: String,
    val createdAt: Long,
    val expiresAt: Long? = null,
)
