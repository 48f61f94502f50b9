package io.sybera.qwing.data.repository

import android.util.Base64
import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.GroupEntity
import io.sybera.qwing.data.local.entity.GroupMemberEntity
import javax.inject.Inject
import javax.inject.Singleton

// Members used here, declared elsewhere in the class:
//   private fun persistGroupAvatarPhoto(jpeg: ByteArray?, groupId: String): String?
//   private suspend fun upsertGroupConversation(groupId: String, name: String, timestamp: Long)
// Members of StructuredContent used here:
//   val groupId: String?
//   val groupName: String?
//   val groupMembers: List<String>?
//   val groupCreatedBy: String?
//   val groupCreatedAt: Long?
//   val joinApproval: Boolean?
//   val groupAvatarEmoji: String?
//   val groupAvatarColor: String?
//   val groupAvatarPhoto: String?
@Singleton
class MessengerRepository @Inject constructor(
    private val db: QwingDatabase,
    private val securePrefs: SecurePrefs,
) {

    companion object {
        private const val TAG = "MessengerRepo"
    }

    // -------------------------------------------------------------------------
    // Group avatar — apply a gavatar change (text emoji, color, or photo)
    // -------------------------------------------------------------------------

    private suspend fun handleGroupAvatar(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val group = db.groupDao().getById(groupId) ?: return
        val memberIds = db.groupDao().getMembers(groupId).map { it.contactId }
        if (senderContactId !in memberIds) {
            Log.w(TAG, "gavatar from non-member ${senderContactId.take(8)} — drop")
            return
        }
        // Undecodable photo data is treated as no photo.
        val raw = parsed.groupAvatarPhoto?.let { encoded ->
            try {
                Base64.decode(encoded, Base64.DEFAULT)
            } catch (e: Exception) { null }
        }
        val photoFile = persistGroupAvatarPhoto(raw, groupId)
        db.groupDao().upsert(group.copy(
            avatarEmoji = if (raw != null) null else parsed.groupAvatarEmoji,
            avatarColor = parsed.groupAvatarColor,
            avatarPhoto = photoFile,
        ))
    }

    // -------------------------------------------------------------------------
    // Group add — additive member tracking
    //
    // This handler:
    //   - Never removes members
    //   - Adds only members not already in the local table
    //   - Bootstraps the group locally from the payload fields if we don't
    //     have it yet
    //   - Rejects re-adds of ejected members unless the message is from
    //     the group admin
    // -------------------------------------------------------------------------

    private suspend fun handleGroupAdd(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val myHash = securePrefs.getUserId()
        val existing = db.groupDao().getById(groupId)
        if (existing == null) {
            // Bootstrap. We don't have this group yet: take every member the
            // payload named, plus the sender, and add ourselves.
            val creator = parsed.groupCreatedBy?.takeIf { it.isNotBlank() } ?: senderContactId
            val name = parsed.groupName?.takeIf { it.isNotBlank() } ?: groupId.removePrefix("g:").take(8)
            val createdAt = parsed.groupCreatedAt ?: System.currentTimeMillis()
            db.groupDao().upsert(
                GroupEntity(
                    id = groupId,
                    name = name,
                    createdBy = creator,
                    createdAt = createdAt,
                )
            )
            val memberHashes = buildMap {
                put(creator, "admin")
                parsed.groupMembers?.forEach { putIfAbsent(it, "member") }
                putIfAbsent(senderContactId, "member")
                if (myHash != null) putIfAbsent(myHash, "member")
            }
            db.groupDao().setMembers(groupId, memberHashes.map {
                GroupMemberEntity(groupId, it.key, it.value, createdAt)
            })
            upsertGroupConversation(groupId, name, createdAt)
            // The bootstrap path also adopts the joinApproval flag.
            parsed.joinApproval?.let { securePrefs.setGroupJoinApproval(groupId, it) }
            Log.d(TAG, "gadd ${groupId.take(10)} bootstrapped (${memberHashes.size} members)")
            return
        }
        // Group exists. Additive only: never delete members, only add ones we
        // don't already track.
        val currentIds = db.groupDao().getMembers(groupId).map { it.contactId }.toSet()
        if (senderContactId !in currentIds) {
            Log.w(TAG, "gadd from non-member ${senderContactId.take(8)} — drop")
            return
        }
        val now = System.currentTimeMillis()
        val senderIsAdmin = senderContactId == existing.createdBy
        val toAdd = (parsed.groupMembers ?: emptyList()).filter { it !in currentIds }
        for (newMember in toAdd) {
            // An ejected member may only be re-added by the admin. Otherwise drop.
            val ejected = db.groupDao().isEjected(groupId, newMember)
            if (ejected != null) {
                if (senderIsAdmin) {
                    db.groupDao().clearEjectedMember(groupId, newMember)
                } else {
                    Log.w(TAG, "gadd re-add of ejected ${newMember.take(8)} by non-admin ${senderContactId.take(8)} — drop")
                    continue
                }
            }
            db.groupDao().insertMember(GroupMemberEntity(groupId, newMember, "member", now))
        }
        // Adopt the joinApproval flag if the admin included it. Null, or a
        // flag from a non-admin, leaves our local value alone.
        if (senderIsAdmin) {
            parsed.joinApproval?.let { securePrefs.setGroupJoinApproval(groupId, it) }
        } else if (parsed.joinApproval != null) {
            Log.w(TAG, "gadd joinApproval from non-admin ${senderContactId.take(8)} — ignored")
        }
        Log.d(TAG, "gadd ${groupId.take(10)} +${toAdd.size} members (additive)")
    }

}
