/*
 * Room row holding a token received for a contact, plus a revocation flag that starts false.
 */
package io.sybera.qwing.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * contactId is stored in the column remoteContactId, and receivedAt defaults to construction time.
 */
@Entity(tableName = "delivery_tokens")
data class DeliveryTokenEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "remoteContactId") val contactId: String,
    val token: String,
    val receivedAt: Long = System.currentTimeMillis(),
    val isRevoked: Boolean = false
)
