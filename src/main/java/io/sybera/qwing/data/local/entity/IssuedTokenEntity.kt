package io.sybera.qwing.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by serverId, not token; createdAt is taken at construction, and issuedTo may stay null.
 */
@Entity(tableName = "issued_tokens")
data class IssuedTokenEntity(
    @PrimaryKey val serverId: String,
    val token: String,
    val issuedTo: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val isRevoked: Boolean = false
)
