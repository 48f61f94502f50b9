/*
 * Decrypted payloads are routed by a short type tag, and reactions, edits and deletes are applied
 * to stored messages. Each mutation looks the message up by id and checks that it belongs to the
 * sending contact's conversation. It then writes back a modified copy or removes the row.
 * Reactions are kept as a JSON map from emoji to a list of users, and the map is serialized again
 * with the injected Gson after each change.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.remote.PendingMessageDto
import javax.inject.Inject
import javax.inject.Singleton

// Routes decrypted message content to its handler and handles reactions, edits and deletes
// of stored messages.
@Singleton
class MessengerRepository @Inject constructor(
    private val db: QwingDatabase,
    private val gson: Gson
) {

    private suspend fun handleDecryptedContent(
        msg: PendingMessageDto,
        contactId: String,
        contact: ContactEntity,
        plaintext: String
    ): Boolean {
        val content = parseStructuredContent(plaintext)
        val type = content?.type
        // Parsed content that lacks a type falls through here too, so the whole raw plaintext is
        // stored rather than any parsed text field.
        if (content == null || type == null) {
            // Not structured content: store it as a plain text message
            handlePlainMessage(msg, contactId, contact, plaintext)
            return true
        }
        // Unknown tags match the empty else branch and are dropped without any error.
        when (type) {
            "gleave" -> handleGroupLeave(content, contactId)
            "wallet" -> handleWalletAddress(content, contactId)
            "gavatar" -> handleGroupAvatar(content, contactId)
            "d" -> if (content.groupId != null) handleGroupDelete(content, contactId) else handleDelete(content, contactId)
            "e" -> if (content.groupId != null) handleGroupEdit(content, contactId) else handleEdit(content, contactId)
            "f" -> handleFileMessage(msg, contactId, contact, content, false)
            "r" -> handleReply(msg, contactId, contact, content)
            "t" -> handlePlainMessage(msg, contactId, contact, content.text ?: "", content.viewOnce)
            "v" -> handleFileMessage(msg, contactId, contact, content, true)
            "dr" -> handleDeliveryReceipt(content, contactId)
            "dt" -> handleDeliveryToken(content, contactId)
            "fw" -> handleForward(msg, contactId, contact, content)
            "gm" -> handleGroupMessage(msg, contactId, content)
            "mk" -> handleMediaKey(content, contactId)
            "pk" -> handleProfileKey(content, contactId)
            "rc" -> if (content.groupId != null) handleGroupReaction(content, contactId) else handleReaction(content, contactId)
            "gadd" -> handleGroupAdd(content, contactId)
            "gnew" -> handleGroupCreate(content, contactId)
            "grem" -> handleGroupRemove(content, contactId)
            "gjoin" -> handleGroupJoin(content, contactId)
            "pkreq" -> handleProfileKeyRequest(contactId)
            "grename" -> handleGroupRename(content, contactId)
            else -> {}
        }
        // The result is true on every path, so callers cannot tell a handled tag from an ignored
        // one.
        return true
    }

    private suspend fun handleReaction(parsed: StructuredContent, contactId: String) {
        val mid = parsed.mid ?: return
        val emoji = parsed.emoji ?: return
        val message = db.messageDao().getById(mid) ?: return
        // Unlike edits and deletes, messages with isMe set are accepted, so the contact can react
        // to either side's messages.
        if (message.contactId != contactId) return

        // Toggle the peer's reaction for this emoji
        val reactions = parseReactions(message.reactions)
        // Only the "them" entry is toggled, and other users' entries stay. For example, with
        // {"x":["them"]} and emoji "x", the list empties, the key is removed, and "{}" is stored.
        val users = reactions.getOrDefault(emoji, emptyList()).toMutableList()
        if (users.contains("them")) {
            users.remove("them")
        } else {
            users.add("them")
        }
        val updated = reactions.toMutableMap()
        if (users.isEmpty()) {
            updated.remove(emoji)
        } else {
            updated[emoji] = users
        }
        db.messageDao().insert(message.copy(reactions = gson.toJson(updated)))
    }

    private suspend fun handleEdit(parsed: StructuredContent, contactId: String) {
        val mid = parsed.mid ?: return
        val newText = parsed.text ?: return
        val message = db.messageDao().getById(mid) ?: return
        // Only the peer's own messages in this conversation may be edited
        if (message.contactId != contactId || message.isMe) {
            // Only the first eight characters of each id are logged.
            Log.w("MessengerRepo", "Rejected edit from ${contactId.take(8)} for msg ${mid.take(8)}")
            return
        }
        // The previous text is overwritten and not kept anywhere, and isEdited marks the change.
        db.messageDao().insert(message.copy(content = newText, isEdited = true))
    }

    private suspend fun handleDelete(parsed: StructuredContent, contactId: String) {
        val mid = parsed.mid ?: return
        val message = db.messageDao().getById(mid) ?: return
        // Only the peer's own messages in this conversation may be deleted
        if (message.contactId != contactId || message.isMe) {
            Log.w("MessengerRepo", "Rejected delete from ${contactId.take(8)} for msg ${mid.take(8)}")
            return
        }
        db.messageDao().delete(mid)
        // This runs only after the row is gone, so the preview is rebuilt from the messages that
        // remain.
        refreshConversationPreview(contactId)
    }

}
