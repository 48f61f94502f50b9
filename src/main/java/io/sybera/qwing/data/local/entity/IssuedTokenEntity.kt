package io.sybera.qwing.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by serverId, not token; createdAt is taken at construction, and assignedToContactId may
 * stay null.
 */
@Entity(tableName = "issued_tokens")
data class IssuedTokenEntity(
    @PrimaryKey val serverId: String,
    val token: String,
    val assignedToContactId: String? = null,
    @ColumnInfo(name = "issuedAt") val createdAt: Long = System.currentTimeMillis(),
    val isRevoked: Boolean = false
)
