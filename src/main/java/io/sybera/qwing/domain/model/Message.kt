/*
 * Holds one chat message as an immutable value. Its defaults give a plain TEXT message in SENDING
 * state, with no reply, forward, file, reactions, pin or self-destruct timer.
 */
package io.sybera.qwing.domain.model

/**
 * As a data class, changes are made with copy(). Equality compares every field, reactions
 * included. The file fields stay null unless they are set.
 */
data class Message(
    val id: String,
    val contactId: String,
    val senderId: String?,
    val content: String,
    val timestamp: Long,
    val isMe: Boolean,
    val status: MessageStatus = MessageStatus.SENDING,
    val messageType: MessageType = MessageType.TEXT,
    val isP2P: Boolean = false,
    val selfDestructSecs: Int? = null,
    val replyToId: String? = null,
    val replyToText: String? = null,
    val replyToSender: String? = null,
    val forwardedFrom: String? = null,
    val edited: Boolean = false,
    val viewOnce: Boolean = false,
    val viewOnceOpened: Boolean = false,
    val reactions: Map<String, List<String>> = emptyMap(),
    val fileId: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val fileUri: String? = null,
    val fileMime: String? = null,
    val fileKey: String? = null,
    val isPinned: Boolean = false
)
