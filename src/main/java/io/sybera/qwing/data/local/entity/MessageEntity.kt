/*
 * Room stores one row per chat message in the messages table, carrying reply, forward, view-once,
 * self-destruct, reaction, attachment and pin data. Several properties map to differently named
 * columns (contactId to conversationId, content to text, fileMime to mimeType), so raw queries
 * must use the column names.
 */
package io.sybera.qwing.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only is_p2p and isPinned have a schema default of 0, so SQL inserts that omit them read back as
 * false. The other defaulted properties have Kotlin defaults only.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "conversationId") val contactId: String,
    val senderId: String?,
    // Null once a view-once message has been opened.
    @ColumnInfo(name = "text") val content: String?,
    val timestamp: Long,
    @ColumnInfo(name = "is_me") val isMe: Boolean,
    val status: String,
    val messageType: String,
    @ColumnInfo(name = "is_p2p", defaultValue = "0") val isP2P: Boolean = false,
    val selfDestructSecs: Int? = null,
    val selfDestructAt: Long? = null,
    @ColumnInfo(name = "reply_to_id") val replyToId: String? = null,
    @ColumnInfo(name = "reply_to_text") val replyToText: String? = null,
    @ColumnInfo(name = "reply_to_sender") val replyToSender: String? = null,
    @ColumnInfo(name = "forwarded_from") val forwardedFrom: String? = null,
    val edited: Boolean = false,
    @ColumnInfo(name = "view_once") val viewOnce: Boolean = false,
    @ColumnInfo(name = "view_once_opened") val viewOnceOpened: Boolean = false,
    val reactions: String? = null,
    @ColumnInfo(name = "file_id") val fileId: String? = null,
    @ColumnInfo(name = "file_name") val fileName: String? = null,
    @ColumnInfo(name = "file_size") val fileSize: Long? = null,
    val fileUri: String? = null,
    @ColumnInfo(name = "mimeType") val fileMime: String? = null,
    // Key used to decrypt the attached file.
    @ColumnInfo(name = "file_key") val fileKey: String? = null,
    // Pinned messages
    @ColumnInfo(defaultValue = "0") val isPinned: Boolean = false
)
