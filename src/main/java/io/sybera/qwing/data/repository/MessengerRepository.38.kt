/*
 * Declares a private record type for a message's structured content, usable only inside
 * MessengerRepository. Every field is nullable apart from viewOnce, which defaults to false, so a
 * message sets only the fields its kind needs. The group fields default to null, letting non-group
 * content leave them out, and the raw JsonObject can be kept beside the extracted values.
 */
package io.sybera.qwing.data.repository

import com.google.gson.JsonObject
import javax.inject.Singleton

/**
 * Under a javax.inject container, one instance is shared by every injection point.
 */
@Singleton
class MessengerRepository {
    /** Parsed structured content fields. */
    private data class StructuredContent(
        val type: String?,
        val text: String?,
        val mid: String?,
        val emoji: String?,
        val receiptStatus: String?,
        val forwardedFrom: String?,
        val replyToId: String?,
        val replyToPreview: String?,
        val replyToSender: String?,
        val fileId: String?,
        val fileName: String?,
        val fileSize: Long?,
        val fileMime: String?,
        val fileKey: String?,
        val videoThumbBase64: String?,
        val mediaKey: String?,
        val json: JsonObject?,
        val viewOnce: Boolean = false,
        // Group-related fields
        val groupId: String? = null,
        val gmid: String? = null,
        val groupName: String? = null,
        val groupMembers: List<String>? = null,
        val groupMember: String? = null,
        val groupCreatedBy: String? = null,
        val groupCreatedAt: Long? = null,
        val joinApproval: Boolean? = null,
        val inviteTs: Long? = null,
        val groupAvatarEmoji: String? = null,
        val groupAvatarColor: String? = null,
        val groupAvatarPhoto: String? = null
    )
}
