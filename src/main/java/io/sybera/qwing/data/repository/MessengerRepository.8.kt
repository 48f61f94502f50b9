/*
 * Carries out follow-up actions on messages that already exist in the local database: retrying
 * failed sends, reacting, editing and deleting. Each action other than retry builds a small JSON
 * payload with Gson, whose "_t" key tags the action type, and sends it out first. It then mirrors
 * the change locally, either by deleting the row or by writing back a modified copy through
 * insert. Reactions are stored on a message as a JSON map from emoji to a list of reactors, and
 * "me" marks our own reaction.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.domain.model.Message
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    val securePrefs: SecurePrefs,
    val db: QwingDatabase,
    private val gson: Gson
) {

    /** Retry a failed message: delete the old entry and re-send. */
    suspend fun retryMessage(messageId: String): Message? {
        val entity = db.messageDao().getById(messageId) ?: return null
        // Only our own messages in FAILED status qualify, so retrying a received or already-sent
        // message returns null and leaves the row untouched.
        if (entity.status != "FAILED" || !entity.isMe) return null
        // Delete old entry
        db.messageDao().delete(messageId)
        // The old row is already gone at this point, so the result is whatever new message the
        // send call returns, or null for unknown types.
        return when (entity.messageType) {
            "TEXT" -> sendMessage(entity.contactId, entity.content, entity.selfDestructSecs,
                entity.replyToId, entity.replyToText, entity.replyToSender, entity.viewOnce)
            "FILE", "VOICE" -> {
                // Missing file metadata falls back to defaults, so a record with no size is resent
                // as size 0 with a generic binary MIME type.
                val fileId = entity.fileId ?: return null
                sendFileMessage(
                    contactId = entity.contactId, content = entity.content,
                    fileId = fileId, fileName = entity.fileName ?: "file",
                    fileSize = entity.fileSize ?: 0, fileMime = entity.fileMime ?: "application/octet-stream",
                    fileUri = entity.fileUri, fileKey = entity.fileKey,
                    selfDestructSecs = entity.selfDestructSecs, isVoice = entity.messageType == "VOICE",
                    viewOnce = entity.viewOnce
                )
            }
            else -> null
        }
    }

    /** Toggle a reaction on a message. */
    suspend fun sendReaction(contactId: String, targetMessageId: String, emoji: String) {
        val payload = gson.toJson(mapOf("_t" to "rc", "mid" to targetMessageId, "e" to emoji))
        // Sent as a control message, NOT inserted as a regular message
        sendControlMessage(contactId, payload)
        // Update locally: toggle our reaction
        val msgs = db.messageDao().getRecentMessages(contactId, 500)
        // The target is only looked up among the contact's 500 most recent messages, so reacting
        // to an older message still sends the payload but changes nothing locally.
        val target = msgs.find { it.id == targetMessageId } ?: return
        val current = parseReactions(target.reactions)
        val myReactions = current.getOrDefault(emoji, emptyList()).toMutableList()
        // This toggles our reaction. For example, {"👍": ["bob"]} becomes ["bob","me"], and a
        // second call restores ["bob"].
        if (myReactions.contains("me")) myReactions.remove("me") else myReactions.add("me")
        val updated = current.toMutableMap()
        // An emoji whose list becomes empty is dropped from the map, so toggling off a lone ["me"]
        // removes the key entirely.
        if (myReactions.isEmpty()) updated.remove(emoji) else updated[emoji] = myReactions
        // Insert is used to overwrite the existing row with the updated copy.
        db.messageDao().insert(target.copy(reactions = gson.toJson(updated)))
    }

    /** Edit a message: sends an edit control message and updates the local copy. */
    suspend fun sendEdit(contactId: String, messageId: String, newText: String) {
        val payload = gson.toJson(mapOf("_t" to "e", "mid" to messageId, "text" to newText))
        sendControlMessage(contactId, payload)
        // Update the local copy and mark it as edited
        val msgs = db.messageDao().getRecentMessages(contactId, 500)
        val target = msgs.find { it.id == messageId } ?: return
        // The edited flag is set locally alongside the new text, after the control message has
        // been sent.
        db.messageDao().insert(target.copy(content = newText, edited = true))
    }

    /** Delete a message for everyone. */
    suspend fun sendDeleteForEveryone(contactId: String, messageId: String) {
        val payload = gson.toJson(mapOf("_t" to "d", "mid" to messageId))
        sendControlMessage(contactId, payload)
        // Delete locally
        db.messageDao().delete(messageId)
    }

    /**
     * React to a group message. Sends a reaction control payload tagged with the group id
     * to every other member, then toggles our reaction on the local copy of the message.
     *
     * Not inserted as a regular message.
     */
    suspend fun reactToGroupMessage(groupId: String, messageId: String, emoji: String) {
        // Our own id is needed to exclude ourselves from the fan-out, so without it nothing is
        // sent or updated.
        val userId = securePrefs.userId ?: run {
            Log.e("MessengerRepo", "reactToGroupMessage: no userId — abort")
            return
        }
        val payload = gson.toJson(mapOf("_t" to "rc", "gid" to groupId, "mid" to messageId, "e" to emoji))
        // Every group member except ourselves receives the same payload, and "gid" lets receivers
        // tell group reactions apart from direct ones.
        val members = db.groupDao().getMembers(groupId).map { it.contactId }.filter { it != userId }
        fanOutToMembers(members, payload)

        // Update our local reactions map on the target message if it belongs to this group
        val target = db.messageDao().getById(messageId) ?: return
        // The message's contactId must equal the group id, so a message id that belongs to another
        // chat is never modified here.
        if (target.contactId != groupId) return
        val current = parseReactions(target.reactions)
        val myReactions = current.getOrDefault(emoji, emptyList()).toMutableList()
        if (myReactions.contains("me")) myReactions.remove("me") else myReactions.add("me")
        val updated = current.toMutableMap()
        if (myReactions.isEmpty()) updated.remove(emoji) else updated[emoji] = myReactions
        db.messageDao().insert(target.copy(reactions = gson.toJson(updated)))
    }

}
