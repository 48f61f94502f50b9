package io.sybera.qwing.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tracks processed message IDs so that duplicate messages can be recognised
 * and dropped.
 */
@Entity(tableName = "processed_messages")
data class ProcessedMessageEntity(
    @PrimaryKey
    @ColumnInfo(name = "messageId") val id: String,
    val processedAt: Long = System.currentTimeMillis()
)
