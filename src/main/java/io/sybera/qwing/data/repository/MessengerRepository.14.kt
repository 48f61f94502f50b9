/*
 * Keeps local group-messaging state in step with the network. Sending writes the message and
 * conversation row locally first, then serializes a "gm" payload and fans it out to every other
 * member. Incoming group controls (creation and rename) update the group row, its member list and
 * the conversation entry, which shares the group id as its key. Both paths read the current user
 * id from secure preferences and the member list from the group DAO, so membership must be stored
 * before a send can reach anyone.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ConversationEntity
import io.sybera.qwing.data.local.entity.GroupEntity
import io.sybera.qwing.data.local.entity.GroupMemberEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.domain.model.Message
import java.util.UUID
import javax.inject.Singleton

@Singleton
class MessengerRepository(
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val gson: Gson,
) {
    // ── Group operations ───────────────────────────────────────────────────────

    /**
     * Sends a text message to every member of [groupId].
     * The message is stored once locally (contactId = groupId) and then
     * delivered to each other member individually with a structured
     * payload {"_t":"gm","gid":"<groupId>","gmid":"<msgUuid>","text":"..."}
     * plus an optional "rt" reply block.
     */
    suspend fun sendGroupMessage(
        groupId: String,
        content: String,
        replyToId: String? = null,
        replyToText: String? = null,
        replyToSender: String? = null,
    ): Message {
        // Throws before anything is written, so a missing user id never leaves a local row behind.
        val myId = securePrefs.getUserId() ?: throw IllegalStateException("No user id — cannot send group message")
        val msgId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        // 1. Store locally immediately so the UI shows it.
        val localMsg = MessageEntity(
            id = msgId,
            contactId = groupId,          // groupId == conversationId
            senderAlias = null,
            content = content,
            timestamp = now,
            isFromMe = true,
            status = "SENT",
            messageType = "TEXT",
            replyToId = replyToId,
            replyToText = replyToText,
            replyToSender = replyToSender,
        )
        db.messageDao().insert(localMsg)
        // The message is outgoing, so the unread count is not raised.
        updateConversation(groupId, content, now, incrementUnread = false, wakeFromHidden = false)

        // 2. Build structured group message payload.
        val payload = gson.toJson(
            buildMap<String, Any?> {
                put("_t", "gm")
                put("gid", groupId)
                put("gmid", msgId)
                put("text", content)
                // The reply block is added only when replyToId is set; a missing text or sender
                // becomes "", so "t" and "s" are always strings.
                if (replyToId != null) put("rt", mapOf("id" to replyToId, "t" to (replyToText ?: ""), "s" to (replyToSender ?: "")))
            }
        )

        // 3. Fan-out: deliver to each member except myself.
        val members = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }

        fanOutToMembers(members, payload)

        // The result is built from the local row, so it is the same whatever happens during
        // fan-out.
        return toDomain(localMsg)
    }

    /**
     * Updates (or creates) the conversation entry for a group.
     * Ensures the group appears in the conversation list.
     */
    private suspend fun upsertGroupConversation(groupId: String, name: String, timestamp: Long) {
        // A new entry gets the given timestamp; an existing one keeps its lastMessage and
        // timestamp, and only its alias is replaced.
        val existing = db.conversationDao().getById(groupId)
            ?: ConversationEntity(contactId = groupId, contactAlias = name, lastMessage = null, timestamp = timestamp)
        db.conversationDao().upsert(existing.copy(contactAlias = name))
    }

    /**
     * Handles an incoming gnew control message:
     * creates the local group record, membership and conversation for a group
     * that is not known yet. A gnew for an already known group is dropped.
     */
    private suspend fun handleGroupCreate(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val groupName = parsed.groupName ?: return

        // Whether a group is known is decided by the group table alone, not by the conversation
        // list.
        val isExisting = db.groupDao().getById(groupId) != null
        if (isExisting) {
            // SECURITY: a replayed gnew must not let its sender take over an
            // existing group as admin, so it is ignored entirely.
            Log.w("MessengerRepo", "gnew for existing group ${groupId.take(10)} from ${senderContactId.take(8)} — drop (replay/takeover)")
            return
        }
        // With no creation time in the payload, the current time is used, and it also becomes
        // every member's joinedAt.
        val createdAt = parsed.groupCreatedAt ?: System.currentTimeMillis()
        val myId = securePrefs.getUserId()

        // The sender of the gnew becomes the group's admin.
        val adminPeer = senderContactId
        db.groupDao().upsert(
            GroupEntity(
                groupId = groupId,
                groupName = groupName,
                adminId = adminPeer,
                createdAt = createdAt
            )
        )

        // Merge: leader as admin + parsed members + me.
        val merged = LinkedHashMap<String, String>()    // contactId → role
        // The sender is inserted first, so putIfAbsent below cannot demote it. For example, sender
        // A with members [A, B] and my id C gives {A: admin, B: member, C: member}, size 3.
        merged[adminPeer] = "admin"
        parsed.groupMembers.orEmpty().forEach { merged.putIfAbsent(it, "member") }
        merged.putIfAbsent(adminPeer, "member")
        if (myId != null) merged.putIfAbsent(myId, "member")

        // The whole merged map is passed in insertion order, so the admin comes first.
        db.groupDao().setMembers(groupId, merged.map { (cid, role) ->
            GroupMemberEntity(groupId = groupId, contactId = cid, role = role, joinedAt = createdAt)
        })

        upsertGroupConversation(groupId, groupName, createdAt)
        // Sync the join-approval flag only if the payload includes it;
        // otherwise keep whatever is already stored.
        parsed.joinApproval?.let { securePrefs.setGroupJoinApproval(groupId, it) }
        // Ids are shortened to their first characters before being logged.
        Log.d("MessengerRepo", "Group ${groupId.take(10)} created/synced (${merged.size} members)")
    }

    /**
     * Apply a `grename` control. The new name lands in [GroupEntity.groupName]
     * and in the group's conversation entry. The rename is only applied if the
     * group is known and the sender is one of its members.
     */
    private suspend fun handleGroupRename(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        // A missing or blank name ends the rename with no change.
        val newName = parsed.groupName?.takeIf { it.isNotBlank() } ?: return
        val existing = db.groupDao().getById(groupId) ?: return   // unknown group → ignore
        // Only an existing member can rename.
        if (db.groupDao().getMembers(groupId).none { it.contactId == senderContactId }) {
            Log.w("MessengerRepo", "grename from non-member ${senderContactId.take(8)} — drop")
            return
        }
        db.groupDao().upsert(existing.copy(groupName = newName))
        // The current time only matters if the group has no conversation entry yet; otherwise only
        // the alias changes.
        upsertGroupConversation(groupId, newName, System.currentTimeMillis())
    }

}
