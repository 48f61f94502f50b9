/*
 * Holds the display-ready state of one chat message as an immutable data class with no logic of
 * its own, mixing text, sender, reply, reaction and attachment details in one flat record.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.MessageStatus
import io.sybera.qwing.domain.model.MessageType

/**
 * As a data class it compares by value and is changed through copy; only id, content, timestamp,
 * isMe, status, showTimeSeparator and dateSeparator must be given, and every other field defaults
 * to null, false, zero or an empty map.
 */
data class MessageUi(
    val id: String,
    val content: String,
    val timestamp: String,
    val timestampMillis: Long = 0,
    val isMe: Boolean,
    val status: MessageStatus,
    val messageType: MessageType = MessageType.TEXT,
    val senderName: String? = null,
    val senderId: String? = null,
    val senderAvatarEmoji: String? = null,
    val senderAvatarColor: String? = null,
    val senderAvatarUrl: String? = null,
    val showTimeSeparator: Boolean,
    val dateSeparator: String?,
    val replyToId: String? = null,
    val replyToText: String? = null,
    val replyToSender: String? = null,
    val forwardedFrom: String? = null,
    val edited: Boolean = false,
    val viewOnce: Boolean = false,
    val viewOnceOpened: Boolean = false,
    val reactions: Map<String, List<String>> = emptyMap(),
    val isPinned: Boolean = false,
    val selfDestructSecs: Int? = null,
    // 📎 File attachment
    val fileId: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val fileMime: String? = null,
    // 📷 Local image URI
    val imageUri: String? = null,
    // ⚠️ Media download failed
    val mediaDownloadFailed: Boolean = false,
)
