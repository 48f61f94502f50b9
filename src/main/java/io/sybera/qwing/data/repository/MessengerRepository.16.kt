/*
 * Applies incoming group removals, leaves and group texts to the local database, checking each
 * against the stored group and its member list before any row changes. A removal of the local user
 * purges every table keyed by the group id, while removing anyone else moves that member into the
 * ejected list. Group texts are stored under one message id and update the conversation, which
 * counts them as unread unless that chat is open. Outgoing control payloads fan out one send per
 * member, skipping locally deleted contacts and logging failures without stopping.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.GroupEjectedMemberEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.remote.PendingMessageDto
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
) {
    @Volatile
    private var openChatId: String? = null

    private suspend fun handleGroupRemove(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.getGroupId() ?: return
        val removedUserId = parsed.getGroupMember() ?: return

        val group = db.groupDao().getById(groupId) ?: return
        // Only the stored creator may remove members, so a removal from anyone else, or for a
        // group not stored locally, changes nothing.
        if (senderContactId != group.createdBy) {
            Log.w("MessengerRepo", "grem from non-admin ${senderContactId.take(8)} — drop")
            return
        }

        // Any other member loses their membership row and gains an ejection record with the
        // current time, and the early return keeps the full purge below for the local user alone.
        if (removedUserId != securePrefs.getUserId()) {
            // Remove member from group
            db.groupDao().deleteMember(groupId, removedUserId)
            // Add to ejected members
            db.groupDao().insertEjectedMember(
                GroupEjectedMemberEntity(
                    groupId = groupId,
                    contactId = removedUserId,
                    ejectedAt = System.currentTimeMillis(),
                )
            )
            return
        }

        // WE were removed — purge group locally, NO control message back
        purgeGroupLocally(groupId)
        Log.d("MessengerRepo", "Removed from group ${groupId.take(10)} — purged locally")
    }

    private suspend fun handleGroupLeave(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.getGroupId() ?: return
        // A leave for an unknown group is ignored, and the sender can only take themselves out of
        // the member list.
        db.groupDao().getById(groupId) ?: return

        // Remove sender from group members
        db.groupDao().deleteMember(groupId, senderContactId)
        // Remaining members stay in group
    }

    private suspend fun purgeGroupLocally(groupId: String) {
        db.groupDao().deleteAllMembers(groupId)
        db.groupDao().deleteAllEjectedMembers(groupId)
        db.groupDao().delete(groupId)
        // Group messages are stored with contactId set to the group id, so this clears the group's
        // whole history.
        db.messageDao().deleteByContact(groupId)
        db.conversationDao().delete(groupId)
    }

    private suspend fun handleGroupMessage(
        msg: PendingMessageDto,
        senderContactId: String,
        parsed: StructuredContent
    ) {
        val groupId = parsed.getGroupId() ?: return
        val text = parsed.getText() ?: return

        // Verify sender is a member of this group
        val members = db.groupDao().getMembers(groupId)
        // An unknown group has no member rows, so this check rejects unknown groups as well as
        // outsiders.
        if (senderContactId !in members.map { it.contactId }) {
            Log.w("MessengerRepo", "Group gm from non-member/unknown group ${senderContactId.take(8)} — drop")
            return
        }

        // A missing or empty gmid falls back to the transport id msg.id, and insertIfAbsent then
        // ignores a repeat delivery carrying the same id.
        val gmid = parsed.getGmid()?.takeIf { it.isNotEmpty() } ?: msg.id
        val message = MessageEntity(
            id = gmid,
            contactId = groupId,
            senderContactId = senderContactId,
            plaintext = text,
            timestamp = parseTimestamp(msg.createdAt),
            isFromMe = false,
            status = "DELIVERED",
            type = "TEXT",
            replyToId = parsed.getReplyToId(),
            replyToPreview = parsed.getReplyToPreview(),
            replyToSenderPubKey = parsed.getReplyToSender(),
        )
        db.messageDao().insertIfAbsent(message)
        // Messages arriving while this group's chat is open leave the unread count unchanged.
        updateConversation(groupId, text, message.timestamp, incrementUnread = groupId != openChatId, wakeFromHidden = true)
    }

    private suspend fun fanOutToMembers(members: List<String>, payload: String) {
        val deletedIds = securePrefs.getDeletedContactIds()
        for (memberId in members) {
            if (memberId in deletedIds) {
                Log.w("MessengerRepo", "Group fan-out: skipping ${memberId.take(8)} — locally deleted")
                continue
            }
            // Each send is wrapped on its own, so a failure for one member still lets the rest
            // receive the payload.
            try {
                sendControlMessage(memberId, payload)
            } catch (e: Exception) {
                Log.w("MessengerRepo", "Group fan-out failed for ${memberId.take(8)}: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Group ids carry a "g:" prefix, so "g:abc" is a group and "abc" is not.
     */
    fun isGroupId(contactId: String): Boolean = contactId.startsWith("g:")

    fun getLocalUserId(): String? = securePrefs.getUserId()
}
