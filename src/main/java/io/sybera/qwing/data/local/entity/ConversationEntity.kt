package io.sybera.qwing.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * contactId is the primary key, so there is at most one conversation row per contact.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val contactId: String,
    val contactName: String?,
    val lastMessage: String?,
    @ColumnInfo(name = "lastMessageAt") val lastMessageTime: Long?,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    /**
     * Default self-destruct timer (seconds) for this conversation.
     * null = disabled (no timer).
     */
    val defaultSelfDestructSecs: Int? = null,

    // Mute and archive state of the conversation.
    val isMuted: Boolean = false,
    val mutedUntil: Long? = null,
    val isArchived: Boolean = false
)
