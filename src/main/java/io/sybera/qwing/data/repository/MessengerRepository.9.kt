/*
 * Applies edits, deletions and renames to group chats, both locally and by sending JSON payloads
 * to the other members. Each operation first reads the user id from SecurePrefs and, if it is
 * missing, logs and returns without any change. Otherwise it builds a Gson map tagged by "_t" with
 * the group id under "gid", and hands it to fanOutToMembers with the member list minus our own id.
 * Edit and delete send before touching the local database, while rename writes locally first and
 * sends last.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val gson: Gson,
) {

    // ── Group operations ──────────────────────────────────────────────────────

    /**
     * Edits a group message.
     * Sends an "e" payload to all other group members, then updates the local
     * Room entry if it is one of our own messages in this group.
     */
    suspend fun editGroupMessage(groupId: String, messageId: String, newText: String) {
        val myId = securePrefs.getUserId() ?: run {
            Log.e("MessengerRepo", "editGroupMessage: no userId — abort")
            return
        }
        // Send edit event to all members
        val editPayload = gson.toJson(mapOf(
            "_t"  to "e",
            "gid" to groupId,
            "mid" to messageId,
            "text" to newText,
        ))
        // Removing our own id keeps the payload from being sent back to ourselves; a group whose
        // only member is us yields an empty list.
        val otherMembers = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }
        fanOutToMembers(otherMembers, editPayload)

        // Update local DB
        val existing = db.messageDao().getById(messageId) ?: return
        // The edit has already been sent by this point, so a message from another chat or from
        // someone else is still edited for others but left unchanged here.
        if (existing.contactId != groupId || !existing.isMe) return
        // copy keeps every other field, so only the text and the edited flag change.
        val updated = existing.copy(text = newText, isEdited = true)
        db.messageDao().insert(updated)
    }

    /**
     * Deletes a group message for everyone.
     * Sends a "d" payload to all other group members, then removes it from the
     * local DB and refreshes the conversation preview.
     */
    suspend fun deleteGroupMessage(groupId: String, messageId: String) {
        val myId = securePrefs.getUserId() ?: run {
            Log.e("MessengerRepo", "deleteGroupMessage: no userId — abort")
            return
        }
        val delPayload = gson.toJson(mapOf(
            "_t"  to "d",
            "gid" to groupId,
            "mid" to messageId,
        ))
        val otherMembers = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }
        fanOutToMembers(otherMembers, delPayload)

        // Unlike edit, the local delete does not check ownership or group.
        db.messageDao().delete(messageId)
        refreshConversationPreview(groupId)
    }

    /**
     * Renames a group and notifies all other members.
     * Updates the local DB and fans out a "grename" payload.
     */
    suspend fun renameGroup(groupId: String, newName: String) {
        val trimmed = newName.trim()
        // A name such as "  " trims to empty, so nothing is stored or sent.
        if (trimmed.isEmpty()) return
        val myId = securePrefs.getUserId() ?: run {
            Log.e("MessengerRepo", "renameGroup: no userId")
            return
        }
        // An unknown group id returns before any write or send.
        val groupEntity = db.groupDao().getById(groupId) ?: return
        db.groupDao().upsert(groupEntity.copy(name = trimmed))
        upsertGroupConversation(groupId, trimmed, System.currentTimeMillis())

        val renamePayload = gson.toJson(mapOf(
            "_t"   to "grename",
            "gid"  to groupId,
            "name" to trimmed,
        ))
        val otherMembers = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }
        fanOutToMembers(otherMembers, renamePayload)
    }

}
