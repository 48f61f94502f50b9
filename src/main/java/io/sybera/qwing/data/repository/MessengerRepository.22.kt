/*
 * Applies inbound structured envelopes to the local message store: group reactions, edits and
 * deletes, delivery receipts and forwarded messages. Each handler takes the fields it needs from a
 * parsed StructuredContent and silently returns if any is missing. It then loads the target row by
 * message id and checks that the row belongs to the envelope's conversation before writing through
 * the message DAO. Reactions are stored on the row as a JSON map from emoji to reactor contact
 * ids, which parseReactions decodes and the shared Gson re-encodes. openChatId is the only mutable
 * state, and it is read to decide whether an incoming forward counts as unread.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.remote.PendingMessageDto
import io.sybera.qwing.domain.model.MessageStatus
import javax.inject.Singleton

@Singleton
class MessengerRepository(
    private val db: QwingDatabase,
    private val gson: Gson
) {

    // Contact ID of the chat screen that is currently open, or null.
    @Volatile private var openChatId: String? = null

    /**
     * Toggles the sender on one emoji of a group message. The sender must be a member, and the
     * message must be stored under that group's id.
     */
    private suspend fun handleGroupReaction(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val messageId = parsed.mid ?: return
        val emoji = parsed.emoji ?: return

        // Only group members may react.
        val isMember = db.groupDao().getMembers(groupId).any { it.contactId == senderContactId }
        if (!isMember) {
            Log.w("MessengerRepo", "Group rc from non-member ${senderContactId.take(8)} — drop")
            return
        }
        val existing = db.messageDao().getById(messageId) ?: return
        // Without this check, a member who knew a message id from another conversation could
        // attach reactions to it.
        if (existing.contactId != groupId) return  // scope binding

        // Toggle the sender in the emoji's reactor list.
        val reactionEntries = parseReactions(existing.reactions)
        // Example: with {"👍":["a"]}, a reaction from a removes a and, because the list is then
        // empty, the whole key, giving {}. The same reaction from b gives {"👍":["a","b"]}.
        val reactorIds = reactionEntries.getOrDefault(emoji, emptyList()).toMutableList()
        if (senderContactId in reactorIds) reactorIds.remove(senderContactId)
        else reactorIds.add(senderContactId)
        val nextEntries = reactionEntries.toMutableMap().apply {
            if (reactorIds.isEmpty()) remove(emoji) else put(emoji, reactorIds)
        }
        // Only the reactions column changes; every other field is carried over by copy.
        db.messageDao().insert(existing.copy(reactions = gson.toJson(nextEntries)))
    }

    private suspend fun handleGroupEdit(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val messageId = parsed.mid ?: return
        val newText = parsed.text ?: return
        val existing = db.messageDao().getById(messageId) ?: return
        // Scope binding: the row's group scope must match the envelope,
        // and only the original (non-local) sender may edit it.
        if (existing.contactId != groupId || existing.isMe || existing.senderId != senderContactId) {
            Log.w("MessengerRepo", "Rejected group edit from ${senderContactId.take(8)} for msg ${messageId.take(8)}")
            return
        }
        // Marks the row edited while keeping its id, sender, timestamp and status.
        db.messageDao().insert(existing.copy(text = newText, edited = true))
    }

    private suspend fun handleGroupDelete(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val messageId = parsed.mid ?: return
        val existing = db.messageDao().getById(messageId) ?: return
        // Deletes use the same scope and sender rules as edits, so a member can remove only their
        // own received messages in that group.
        if (existing.contactId != groupId || existing.isMe || existing.senderId != senderContactId) {
            Log.w("MessengerRepo", "Rejected group delete from ${senderContactId.take(8)} for msg ${messageId.take(8)}")
            return
        }
        db.messageDao().delete(messageId)
        // Refresh the group's conversation preview after the delete.
        refreshConversationPreview(groupId)
    }

    /**
     * Handles inbound "rc" envelopes. The receipt targets the id of a
     * message we sent — find it locally, confirm it belongs to the
     * conversation with [contactId] and was sent by us, then advance
     * its status.
     */
    private suspend fun handleDeliveryReceipt(parsed: StructuredContent, contactId: String) {
        val mid = parsed.mid ?: return
        // Any other receiptStatus, including null, drops the receipt.
        val newStatus = when (parsed.receiptStatus) {
            "d" -> MessageStatus.DELIVERED
            "r" -> MessageStatus.READ
            else -> return
        }
        val existing = db.messageDao().getById(mid) ?: return
        // A receipt may only touch one of our own outgoing messages in that contact's
        // conversation.
        if (existing.contactId != contactId || !existing.isMe) {
            Log.w("MessengerRepo", "Rejected receipt from ${contactId.take(8)} for msg ${mid.take(8)}")
            return
        }
        val current = try { MessageStatus.valueOf(existing.status) } catch (e: Exception) {
            // Unknown stored status — leave the row alone.
            return
        }
        // Monotonic advance only: a stale or duplicate receipt never moves
        // the status back and equal rank is a no-op.
        val currentRank = receiptRank(current)
        val newRank = receiptRank(newStatus)
        // Example: stored SENT (1) plus "d" (2) writes DELIVERED. A late "d" after that, or a "d"
        // after READ (3), changes nothing. Statuses ranked -1 are never updated.
        if (currentRank < 0 || newRank <= currentRank) return
        db.messageDao().updateStatus(mid, newStatus.name)
    }

    /**
     * SENDING and QUEUED share rank 0, so a receipt can move them directly to DELIVERED or READ
     * without passing through SENT.
     */
    private fun receiptRank(s: MessageStatus) = when (s) {
        MessageStatus.SENDING, MessageStatus.QUEUED -> 0
        MessageStatus.SENT -> 1
        MessageStatus.DELIVERED -> 2
        MessageStatus.READ -> 3
        else -> -1  // other statuses never advance
    }

    private suspend fun handleForward(msg: PendingMessageDto, contactId: String, contact: ContactEntity, parsed: StructuredContent) {
        val text = parsed.text ?: return
        val sourceName = parsed.forwardedFrom ?: "Unknown"
        // The pending message's id becomes the row id, so insertIfAbsent leaves any existing row
        // with that id untouched.
        val placeholderId = msg.id
    
        val messageEntity = MessageEntity(
            id = placeholderId,
            senderId = contactId,
            contactId = contactId,
            text = text, // Forward the original message text without the "Forwarded:" prefix
            timestamp = parseTimestamp(msg.createdAt),
            isMe = false,
            status = MessageStatus.DELIVERED.name,
            type = "TEXT",
            forwardedFrom = sourceName
        )
    
        db.messageDao().insertIfAbsent(messageEntity)
        // The stored text has no prefix, but the conversation preview shows "Forwarded: ". The
        // unread flag is set only when this contact's chat is not the open one.
        updateConversation(contactId, "Forwarded: $text", messageEntity.timestamp, contactId != openChatId, true)
        deliveredAndMaybeRead(contactId, msg.id)
    }

    /* ---------- Reactions ---------- */

    private fun parseReactions(json: String?): Map<String, List<String>> {
        // Null, empty or "{}" return early without calling Gson.
        if (json.isNullOrEmpty() || json == "{}") return emptyMap()
        return try {
            // If Gson yields null or a value of another type, the safe cast falls back to an empty
            // map.
            val raw = gson.fromJson(json, object : com.google.gson.reflect.TypeToken<Map<String, List<String>>>() {}.type) as? Map<String, List<String>> ?: emptyMap()
            // Client-side defense in depth for the "local DB tamper"
            // variant of the reaction-snipe threat (see
            // WallBackupCrypto.verifyReaction). Only signature-bearing
            // entries are checked (legacy TOFU rows have no sig and keep v1
            // behavior); a tamperer re-stamping reactorIds breaks the
            // digest. groupId is not persisted, so verify with a null
            // groupId.
            raw.mapValues { (emoji, users) ->
                users.filter { contactId ->
                    val sig = db.contactDao().getContactById(contactId)?.lastSignature
                        ?: return@filter true
                    // Entries whose contact has no row or no lastSignature were already kept
                    // above. Only contacts with a stored signature reach this verification.
                    if (!WallBackupCrypto.verifyReaction(emoji, contactId, null, sig)) {
                        Log.w(
                            "MessengerRepo",
                            "Dropping tampered reaction entry for ${contactId.take(8)}"
                        )
                        false
                    } else true
                }
            }.filterValues { it.isNotEmpty() }
        } catch (e: Exception) {
            // Any parse or verification exception discards every reaction on the row. Only the
            // exception class is logged, not the JSON itself.
            Log.w("MessengerRepo", "Corrupt reactions JSON dropped: ${e.javaClass.simpleName}")
            emptyMap()
        }
    }

    data class LocalDeleteOutcome(val wipeAttempted: Boolean, val wipeRemaining: Int)

    /**
     * Carries the persisted message id alongside the originating contact, DC,
     * and wire envelope so the caller can correlate terminal queue outcomes
     * with the locally-sent message row.
     */
    data class QueuedMessageSend(
        val messageId: String,
        val contactId: String,
        val dc: Byte,
        val encrypted: ByteArray
    )
}
