/*
 * Sends forwarded messages and creates groups, recording both in the local database. sendForward
 * encrypts a JSON envelope under the contact's session lock. It tries a direct P2P channel first,
 * then either queues offline or posts to the server, depending on the serverFallback preference.
 * createGroup writes the group, its members and its conversation locally, then sends a gnew
 * payload to every other member.
 */
package io.sybera.qwing.data.repository

import com.google.gson.Gson
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.OfflineQueue
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.GroupEntity
import io.sybera.qwing.data.local.entity.GroupMemberEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.domain.model.Group
import io.sybera.qwing.p2p.P2PMessagingManager
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    private val sessionManager: SessionManager,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val p2pMessaging: P2PMessagingManager,
    private val offlineQueue: OfflineQueue,
    private val gson: Gson,
) {

    /**
     * Forward [text] to [contactId]. The original sender is embedded in the encrypted envelope
     * so the recipient can see who originally sent the message.
     */
    suspend fun sendForward(
        contactId: String,
        text: String,
        originalSender: String,
    ) {
        // The envelope is tagged "fw" and carries the original sender alongside the text, all
        // inside the ciphertext.
        val envelopeJson = gson.toJson(mapOf("_t" to "fw", "text" to text, "from" to originalSender))
        val myIdentityKey = securePrefs.getDilithiumPublicKey() ?: throw IllegalStateException("No identity key")
        val now = System.currentTimeMillis()
        // This is a var because the server path replaces it with the server-assigned id, which
        // then keys the stored row.
        var messageId = UUID.randomUUID().toString()
        if (securePrefs.serverFallback) ensureDeliveryToken(contactId)

        // Encryption runs under a per-contact lock, so encryptions for the same contact are
        // serialized.
        val encrypted = sessionManager.withSessionLock(contactId) {
            sessionManager.encryptMessage(contactId, envelopeJson.toByteArray(Charsets.UTF_8)).ciphertext
        }
        // sendDirect is attempted only when a channel is already open, and p2pSent is false if
        // either check fails.
        val p2pSent = p2pMessaging.hasOpenChannel(contactId) && p2pMessaging.sendDirect(contactId, encrypted, messageId)
        if (!p2pSent) {
            if (!securePrefs.serverFallback) { offlineQueue.enqueue(contactId, null, encrypted, messageId) }
            else {
                val senderHint = computeSenderHint(contactId, myIdentityKey)
                // The server assigns the id the message is stored under.
                messageId = sendToServer(contactId, encrypted, senderHint, messageId = messageId).id
            }
        }
        // If P2P fails with fallback off, the status is QUEUED; if P2P fails with fallback on, it
        // is SENT after the server post; if P2P succeeds, it is SENT.
        val status = if (!p2pSent && !securePrefs.serverFallback) "QUEUED" else "SENT"
        // Stores the plaintext text rather than the envelope, marks it outgoing, and records the
        // original sender.
        db.messageDao().insert(MessageEntity(messageId, contactId, null, text, now, true, status, "TEXT", forwardedFrom = originalSender))
        updateConversation(contactId, "Forwarded: $text", now, false)
    }

    // ─── Groups ──────────────────────────────────────────────────────────────

    /**
     * Create a new group locally and broadcast its definition (gnew) to each other member.
     */
    suspend fun createGroup(name: String, memberContactIds: List<String>, joinApproval: Boolean = false): Group {
        // Throws before anything is written, so a missing id leaves no partial group.
        val myId = securePrefs.getUserId() ?: throw IllegalStateException("No user id — cannot create group")
        val groupId = "g:${UUID.randomUUID()}"
        val now = System.currentTimeMillis()
        // For example, members [me, A, A, B] give others [A, B].
        val others = memberContactIds.filter { it != myId }.distinct()
        db.groupDao().upsert(GroupEntity(id = groupId, name = name, creatorId = myId, createdAt = now))
        // The creator is always stored as admin, and everyone else as member.
        db.groupDao().insertMember(GroupMemberEntity(groupId, myId, "admin", now))
        if (others.isNotEmpty()) {
            db.groupDao().insertMembers(others.map { GroupMemberEntity(groupId, it, "member", now) })
        }
        upsertGroupConversation(groupId, name, now)
        updateConversation(groupId, name, now, false, false)
        securePrefs.setGroupJoinApproval(groupId, joinApproval)
        // For the example above, fullMembers is [A, B, me], so recipients learn the complete
        // roster.
        val fullMembers = (others + myId).distinct()
        val payload = gson.toJson(mapOf("_t" to "gnew", "gid" to groupId, "name" to name, "members" to fullMembers, "createdBy" to myId, "createdAt" to now, "ja" to joinApproval))
        // Only the others receive the payload; the creator's copy already exists locally.
        fanOutToMembers(others, payload)
        return Group(id = groupId, name = name, creatorId = myId, createdAt = now)
    }

}
