/*
 * Keeps a group's avatar and membership in the local database and announces changes to members as
 * Gson-encoded string maps tagged by "_t". setGroupAvatar stores any photo under
 * filesDir/group-avatars, updates the group row and sends a "gavatar" payload to every member but
 * the local user. addGroupMembers inserts only new contacts, sends the full roster as "gadd", then
 * has sendCurrentGroupAvatarTo rebuild the avatar payload from the stored row and photo file for
 * the newcomers alone. Both public methods return silently without a stored user id or an existing
 * group.
 */
package io.sybera.qwing.data.repository

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.GroupMemberEntity
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    private val db: QwingDatabase,
    private val securePrefs: SecurePrefs,
    @ApplicationContext private val appContext: Context
) {
    /**
     * One shared Gson instance serialises every outgoing payload map.
     */
    private val gson = Gson()

    /**
     * Sets or clears the group avatar (emoji, color, photo) and broadcasts it
     * to all other group members.
     */
    suspend fun setGroupAvatar(groupId: String, emoji: String?, color: String?, photoJpeg: ByteArray? = null) {
        val myId = securePrefs.getUserId() ?: run {
            Log.e("MessengerRepo", "setGroupAvatar: no userId"); return
        }
        // An unknown group id ends the call before any file is touched or message sent.
        val group = db.groupDao().getById(groupId) ?: return

        // Photo is persisted to disk so it can be re-sent as bytes to members
        // added later.
        val photoUrl = persistGroupAvatarPhoto(photoJpeg, groupId)

        // Because avatarUrl always takes persistGroupAvatarPhoto's result, a call without a photo
        // deletes any stored photo and clears the URL.
        val updated = group.copy(
            avatarEmoji = if (photoJpeg != null) null else emoji,  // photo wins, clear emoji
            avatarColor = color,
            avatarUrl = photoUrl
        )
        db.groupDao().upsert(updated)

        val payload = mutableMapOf<String, String>(
            "_t" to "gavatar",
            "gid" to groupId
        ).apply {
            // The emoji is dropped whenever a photo is sent, matching the row update above, so
            // emoji plus photo yields only "gph" (and "gcol" if set); empty strings are never put.
            if (photoJpeg == null) emoji?.takeIf { it.isNotEmpty() }?.let { put("gem", it) }
            color?.takeIf { it.isNotEmpty() }?.let { put("gcol", it) }
            // Photo bytes travel as Base64 without line breaks.
            if (photoJpeg != null) put("gph", Base64.encodeToString(photoJpeg, Base64.NO_WRAP))
        }
        val json = gson.toJson(payload)
        // The local user is filtered out so the sender does not message itself.
        val members = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }
        fanOutToMembers(members, json)
    }

    /**
     * Re-sends the avatar currently stored for the group to the supplied
     * recipients only.
     */
    private suspend fun sendCurrentGroupAvatarTo(groupId: String, recipientIds: List<String>) {
        // Checked first so no database read or file read happens for an empty recipient list.
        if (recipientIds.isEmpty()) return
        val group = db.groupDao().getById(groupId) ?: return

        // Reconstruct the same _t:"gavatar" payload setGroupAvatar would have
        // sent. When an avatar URL is set, the cached photo is read back from
        // the group-avatars directory.
        val photoBytes = if (group.avatarUrl != null) {
            // Must match the name rule in persistGroupAvatarPhoto; for example "a/b:c" maps to
            // a_b_c.jpg in both places.
            val safeId = groupId.replace('/', '_').replace(':', '_')
            val photoFile = File(File(appContext.filesDir, "group-avatars"), "$safeId.jpg")
            // A missing or unreadable file becomes null, so the payload falls back to emoji and
            // color, or nothing is sent if both are empty.
            if (photoFile.exists()) try { photoFile.readBytes() } catch (_: Exception) { null } else null
        } else null

        // Nothing to send without any avatar content.
        if (group.avatarEmoji.isNullOrEmpty() && group.avatarColor.isNullOrEmpty() && photoBytes == null) {
            return
        }
        val payload = mutableMapOf<String, String>(
            "_t" to "gavatar",
            "gid" to groupId
        ).apply {
            // Same field rules as setGroupAvatar: photo suppresses the emoji and empty values are
            // left out.
            if (photoBytes == null) group.avatarEmoji?.takeIf { it.isNotEmpty() }?.let { put("gem", it) }
            group.avatarColor?.takeIf { it.isNotEmpty() }?.let { put("gcol", it) }
            if (photoBytes != null) put("gph", Base64.encodeToString(photoBytes, Base64.NO_WRAP))
        }
        val json = gson.toJson(payload)
        fanOutToMembers(recipientIds, json)
    }

    /**
     * Writes the avatar photo to disk and returns its `file://` URI, or `null`
     * when the caller passed `jpeg == null` (which deletes the stored photo)
     * or the write failed.
     */
    private fun persistGroupAvatarPhoto(
        jpeg: ByteArray?,
        groupId: String
    ): String? {
        val dir = File(appContext.filesDir, "group-avatars")
        // Slashes and colons become underscores so the id forms a single file name inside the
        // directory.
        val safeId = groupId.replace('/', '_').replace(':', '_')
        val target = File(dir, "$safeId.jpg")

        if (jpeg == null) {
            // Deleting a file that does not exist is harmless here; the null result clears the
            // group's avatarUrl.
            target.delete()
            return null
        }

        return try {
            // Creates group-avatars on first use; any write exception is logged and yields null,
            // leaving the row with no URL.
            dir.mkdirs()
            target.writeBytes(jpeg)
            Uri.fromFile(target).toString()
        } catch (e: Exception) {
            Log.e("MessengerRepo", "persistGroupAvatarPhoto failed: ${e.message}")
            null
        }
    }

    /**
     * Adds members to an existing group.
     *
     * Contacts already in the group and the local user are skipped. The full roster
     * (existing members + new members + local user) is re-broadcast via `_t:"gadd"` to
     * everyone except the local user, and the new members are then sent the current
     * group avatar.
     */
    suspend fun addGroupMembers(groupId: String, newMemberContactIds: List<String>) {
        val myId = securePrefs.getUserId() ?: run {
            Log.e("MessengerRepo", "addGroupMembers: no userId"); return
        }
        val group = db.groupDao().getById(groupId) ?: return

        val now = System.currentTimeMillis()
        val existingMembers = db.groupDao().getMembers(groupId)
        val existingIds = existingMembers.map { it.contactId }
        // Example: existing [A, B], local user M, input [B, C, C, M] gives toAdd [C]; duplicates
        // and the local user are dropped.
        val toAdd = newMemberContactIds
            .filter { it !in existingIds && it != myId }
            .distinct()
        // Nothing is written or sent when every requested contact is already present.
        if (toAdd.isEmpty()) return

        // A re-added contact is removed from the ejected list before being inserted.
        for (cid in toAdd) {
            // Each new contact joins with role "member" and the same timestamp.
            db.groupDao().clearEjectedMember(groupId, cid)
            db.groupDao().insertMember(
                GroupMemberEntity(groupId, cid, "member", now)
            )
        }

        // With the example above, recipients is [A, B, C, M]; the local user is listed in the
        // roster but never messaged.
        val recipients = (existingIds + toAdd + myId).distinct()
        val addCreatedBy = group.createdBy
        // The join-approval flag defaults to false when the group has no stored setting.
        val payload = gson.toJson(mapOf(
            "_t" to "gadd",
            "gid" to groupId,
            "name" to group.name,
            "members" to recipients,
            "createdBy" to addCreatedBy,
            "createdAt" to group.createdAt,
            "ja" to (securePrefs.getGroupJoinApproval()[groupId] ?: false)
        ))

        // Existing members learn the new roster and new members receive the whole group definition
        // in one message.
        fanOutToMembers(recipients.filter { it != myId }, payload)

        // Send the current group avatar to the new members only.
        sendCurrentGroupAvatarTo(groupId, toAdd)
    }

}
