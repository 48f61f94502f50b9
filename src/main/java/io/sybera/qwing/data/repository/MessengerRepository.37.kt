/*
 * Groups the data shapes a messenger repository uses: private records for wire data and decrypt
 * bootstrapping, and public value types for invites, media counts, avatars and profiles. The class
 * holds no state or methods, and @Singleton lets an injector supply one shared instance.
 */
package io.sybera.qwing.data.repository

import com.google.gson.JsonObject
import io.sybera.qwing.crypto.RatchetDecryptResult
import javax.inject.Singleton

@Singleton
class MessengerRepository {

    private data class SealedBootstrap(
        val candidate: SenderCandidate,
        val result: RatchetDecryptResult,
    )
    /**
     * Wire form of a group invite with short field names. Every field has a default, so an
     * instance built with no arguments has version 1, null strings and a zero timestamp.
     * GroupInvite carries the same data under full names with non-null strings.
     */
    private data class GroupInviteWire(
        val v: Int = 1,
        val ih: String? = null,
        val g: String? = null,
        val n: String? = null,
        val ts: Long = 0L,
    )
    data class MediaCounts(val images: Int, val files: Int, val links: Int)
    data class GroupInvite(
        val version: Int,
        val inviterHash: String,
        val groupId: String,
        val groupName: String,
        val ts: Long,
    )

    /**
     * One flat record for every kind of structured message. The type field tells which nullable
     * fields apply, and the rest stay null. viewOnce stays false unless it is set.
     */
    internal class StructuredContent(
        val type: String,
        val text: String? = null,
        val mid: String? = null,
        val emoji: String? = null,
        val receiptStatus: String? = null,
        val forwardedFrom: String? = null,
        val replyToId: String? = null,
        val replyToPreview: String? = null,
        val replyToSender: String? = null,
        val fileId: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val fileMime: String? = null,
        val fileKey: String? = null,
        val videoThumbBase64: String? = null,
        val mediaKey: String? = null,
        val json: JsonObject? = null,
        val viewOnce: Boolean = false,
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
        val groupAvatarPhoto: String? = null,
    )
    data class MemberAvatar(
        val emoji: String?,
        val color: String?,
        // Photo avatar URL.
        val photoUrl: String?,
    )
    // A contact's display name and avatar fields.
    data class ResolvedProfile(
        val displayName: String?,
        val avatarEmoji: String?,
        val avatarColor: String?,
    )
}
