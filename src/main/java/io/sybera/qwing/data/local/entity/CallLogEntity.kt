/*
 * Room entity for one row of the call_log table; id defaults to a random UUID string, and
 * startedAt is stored in the column named timestamp.
 */
package io.sybera.qwing.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_log")
data class CallLogEntity(
    @PrimaryKey val id: String = java.util.UUID.randomUUID().toString(),
    val contactId: String,
    val isOutgoing: Boolean,
    val isVideo: Boolean,
    @ColumnInfo(name = "timestamp") val startedAt: Long,
    val duration: Int = 0,
    val missed: Boolean = false
)
