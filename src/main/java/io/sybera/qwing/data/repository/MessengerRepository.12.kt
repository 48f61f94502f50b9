package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Central repository coordinating messaging.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val gson: Gson,
) {
    companion object { private const val TAG = "MessengerRepo" }

    /**
     * Broadcast the FULL group membership and settings to all members other than
     * self. Recipients merge the roster they receive into their own group_members.
     */
    suspend fun broadcastGroupSettings(groupId: String) {
        val myId = securePrefs.userId ?: run { Log.e(TAG, "broadcastGroupSettings: no userId"); return }
        val group = db.groupDao().getById(groupId) ?: return
        val members = db.groupDao().getMembers(groupId).map { it.contactId }
        val ja = securePrefs.groupJoinApproval[groupId] ?: false
        val payload = mapOf(
            "_t" to "gadd",
            "gid" to groupId,
            "name" to group.name,
            "members" to members.distinct(),
            "createdBy" to group.createdBy,
            "createdAt" to group.createdAt,
            "ja" to ja,
        )
        val json = gson.toJson(payload)
        // Fan out to every member except self.
        val recipients = members.filter { it != myId }
        fanOutToMembers(recipients, json)
    }

    /** Pending join requests for a group, read from SecurePrefs. */
    fun pendingJoinRequests(groupId: String): List<SecurePrefs.PendingJoin> =
        securePrefs.groupPendingJoinRequests[groupId].orEmpty()

    fun groupJoinApprovalEnabled(groupId: String): Boolean =
        securePrefs.groupJoinApproval[groupId] ?: false

    /** Approve a pending join request: adds the joiner to the group and drops
     *  the pending request. */
    suspend fun approveJoinRequest(groupId: String, joinerId: String) {
        addGroupMembers(groupId, listOf(joinerId))
        removePendingJoin(groupId, joinerId)
    }

    /** Drop a pending join request without adding the joiner. */
    fun rejectJoinRequest(groupId: String, joinerId: String) {
        removePendingJoin(groupId, joinerId)
    }

    private fun removePendingJoin(groupId: String, joinerId: String) {
        val current = securePrefs.groupPendingJoinRequests
        val remaining = current[groupId].orEmpty().filterNot { it.joinerId == joinerId }
        securePrefs.groupPendingJoinRequests = if (remaining.isEmpty()) {
            current - groupId
        } else {
            current + (groupId to remaining)
        }
    }

    /**
     * Resolve the best display name for a contactId. The first non-null,
     * non-blank value wins:
     *   1. the resolved profile's display name
     *   2. ContactEntity.username
     *   3. ConversationEntity.contactName, unless it is just the id prefix
     *   4. the first 8 characters of the contactId
     * Our own id resolves to "You".
     */
    suspend fun resolveDisplayName(contactId: String): String {
        if (contactId == securePrefs.userId) return "You"
        db.contactDao().getById(contactId)?.let { contact ->
            resolveProfile(contact).displayName?.takeIf { it.isNotBlank() }?.let { return it }
            // Fall back to the contact's username.
            contact.username?.takeIf { it.isNotBlank() }?.let { return it }
        }
        val conv = db.conversationDao().getById(contactId)
        conv?.contactName?.takeIf { it.isNotBlank() && it != contactId.take(8) }?.let { return it }
        return contactId.take(8)
    }

    /**
     * Inbound handler for `_t="gjoin"` — a contact asking to be added to a group.
     * - Ignore if the group is unknown or we are not a member of it.
     * - Drop if the invite `ts` is missing or older than seven days.
     * - Drop if the invite predates the group's invite revocation baseline.
     * - Drop if the joiner was ejected from the group.
     * - If join approval is on for the group: queue as pending; it can be
     *   approved via [approveJoinRequest].
     * - Otherwise: add the joiner directly via addGroupMembers.
     */
    private suspend fun handleGroupJoin(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val inviteTs = parsed.inviteTs ?: run {
            Log.w(TAG, "gjoin missing ts — drop"); return
        }
        val joinerId = senderContactId
        val myId = securePrefs.userId

        // We can't admit someone to a group we don't recognize.
        if (db.groupDao().getById(groupId) == null) {
            Log.w(TAG, "gjoin for unknown group ${groupId.take(10)} — ignore"); return
        }
        // We must be a member ourselves to act on someone else's request.
        val currentMembers = db.groupDao().getMembers(groupId).map { it.contactId }
        if (myId == null || myId !in currentMembers) {
            Log.w(TAG, "gjoin but I'm not a member of ${groupId.take(10)} — ignore"); return
        }

        // Replay guard: reject anything older than 604800s wall-clock-now.
        val nowMs = System.currentTimeMillis()
        if (nowMs - inviteTs > 7L * 24 * 60 * 60 * 1000) {
            Log.w(TAG, "gjoin expired (age=${nowMs - inviteTs}ms) for ${groupId.take(10)} — drop"); return
        }
        // Invites minted before the group's revocation baseline are no longer valid.
        val revokeBefore = securePrefs.groupInvitesRevokedBefore[groupId] ?: 0L
        if (inviteTs < revokeBefore) {
            Log.w(TAG, "gjoin predates revocation for ${groupId.take(10)} — drop"); return
        }
        // Eject-veto: an ejected member can't rejoin through an invite.
        if (db.groupDao().isEjected(groupId, joinerId) != null) {
            Log.w(TAG, "gjoin from ejected member ${joinerId.take(8)} on ${groupId.take(10)} — drop"); return
        }

        val needsApproval = securePrefs.groupJoinApproval[groupId] ?: false
        if (needsApproval) {
            val cur = securePrefs.groupPendingJoinRequests
            val existing = cur[groupId].orEmpty()
            if (existing.none { it.joinerId == joinerId }) {
                val entry = SecurePrefs.PendingJoin(
                    joinerId = joinerId,
                    requestedAt = nowMs,
                )
                securePrefs.groupPendingJoinRequests = cur + (groupId to (existing + entry))
                Log.d(TAG, "gjoin queued for approval — ${joinerId.take(8)} on ${groupId.take(10)}")
            }
            return
        }
        // Open mode: add directly.
        addGroupMembers(groupId, listOf(joinerId))
        Log.d(TAG, "gjoin accepted (open) — added ${joinerId.take(8)} to ${groupId.take(10)}")
    }

    // ── Media Key Exchange ──

    /** Callback for incoming media keys. */
    var onMediaKeyReceived: ((String, String) -> Unit)? = null

    /** Send the encryption key for a media attachment to a contact. */
    suspend fun sendMediaKey(contactId: String, mediaKeyHex: String) {
        val payload = gson.toJson(mapOf("_t" to "mk", "key" to mediaKeyHex))
        sendControlMessage(contactId, payload)
    }

    // ── Delivery Receipts ──

    suspend fun sendDeliveryReceipt(contactId: String, messageId: String, status: String) {
        val payload = gson.toJson(mapOf("_t" to "dr", "mid" to messageId, "s" to status))
        sendControlMessage(contactId, payload)
    }
}
