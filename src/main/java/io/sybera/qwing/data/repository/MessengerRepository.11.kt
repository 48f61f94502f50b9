/*
 * Manages group membership and invite links on top of the local database, secure preferences and
 * the crypto provider. Membership changes and invite acceptance are announced to other users as
 * small JSON control payloads tagged by a "_t" field and sent through fanOutToMembers or
 * sendControlMessage. Invite links carry a GSON-serialized GroupInviteWire in base64url form, and
 * encodeGroupInviteLink and decodeGroupInviteLink are inverses over the "qwing:gi:" prefix.
 * Operations that need our identity read the user id or Dilithium public key from securePrefs
 * first and fail before touching any state when it is missing.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.GroupEjectedMemberEntity
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance, so every caller works against the same database, preferences and contact
 * repository.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val crypto: CryptoProvider,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val contactRepo: ContactRepository,
    private val gson: Gson
) {

    // ── Group Management ──────────────────────────────────────────────────────

    /** Remove [memberContactId] from [groupId]. Only the group creator may do this. */
    suspend fun removeGroupMember(groupId: String, memberContactId: String) {
        val myId  = securePrefs.getUserId() ?: throw IllegalStateException("removeGroupMember: no userId")
        val group = db.groupDao().getById(groupId) ?: throw IllegalStateException("removeGroupMember: unknown group")
        // The creator check runs before any write, so a non-creator call leaves membership and
        // ejection records untouched.
        if (group.createdBy != myId) throw IllegalStateException("Only the group creator can remove members")

        // Members are read before deleteMember, so the removed contact is still among the
        // recipients and receives the "grem" notice about itself.
        val allMembers = db.groupDao().getMembers(groupId).map { it.contactId }
        val recipients = allMembers.filter { it != myId }
        // The member row is deleted and then the ejection is recorded with the current time, so
        // the record exists even though the member row is gone.
        db.groupDao().deleteMember(groupId, memberContactId)
        // Record the ejection with the current time.
        db.groupDao().insertEjectedMember(
            GroupEjectedMemberEntity(groupId, memberContactId, System.currentTimeMillis())
        )

        val payload = gson.toJson(mapOf("_t" to "grem", "gid" to groupId, "member" to memberContactId))
        // With members A, B and ourselves and B removed, the payload goes to A and B.
        fanOutToMembers(recipients, payload)
    }

    suspend fun leaveGroup(groupId: String) {
        // Unlike removeGroupMember, a missing user id is logged and the call returns without
        // sending anything or purging.
        val myId = securePrefs.getUserId() ?: run {
            Log.e(TAG, "leaveGroup: no userId")
            return
        }
        val members = db.groupDao().getMembers(groupId).map { it.contactId }
        val recipients = members.filter { it != myId }

        val payload = gson.toJson(mapOf("_t" to "gleave", "gid" to groupId))
        fanOutToMembers(recipients, payload)
        // Purging comes last, after recipients were taken from the member list and the "gleave"
        // notice was sent.
        purgeGroupLocally(groupId)
    }

    // ── Group invite links ────────────────────────────────────────────────────

    /** Base64url (no padding, no line breaks) of [bytes]. */
    private fun base64UrlEncode(bytes: ByteArray): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Inverse of [base64UrlEncode]. Throws [IllegalArgumentException] on bad input. */
    private fun base64UrlDecode(s: String): ByteArray =
        java.util.Base64.getDecoder().decode(
            s.replace('-', '+').replace('_', '/')
        )

    /**
     * Serialize [invite] into a link token of the form
     * `qwing:gi:<base64url(JSON)>`.
     */
    fun encodeGroupInviteLink(invite: GroupInvite): String {
        // Fields map in order to version, inviter hash, group id, name and timestamp.
        val wire = gson.toJson(GroupInviteWire(invite.version, invite.inviterHash, invite.groupId, invite.groupName, invite.ts))
        return "qwing:gi:${base64UrlEncode(wire.toByteArray(Charsets.UTF_8))}"
    }

    /**
     * Parse a `qwing:gi:<base64url>` token back into a [GroupInvite].
     * Returns null on any malformed/unparseable input (never throws).
     */
    fun decodeGroupInviteLink(link: String): GroupInvite? {
        // A link without the exact prefix is rejected before any decoding.
        if (!link.startsWith("qwing:gi:")) return null
        return try {
            // Reverses the URL alphabet so the standard decoder accepts it; a bad character throws
            // IllegalArgumentException, which the catch below turns into null.
            val json = base64UrlDecode(link.removePrefix("qwing:gi:")).toString(Charsets.UTF_8)
            val wire = gson.fromJson(json, GroupInviteWire::class.java) ?: return null
            // Inviter hash and group id are required, and a null or blank value for either yields
            // null, while a missing name becomes an empty string.
            val inviterHash = wire.ih ?: return null
            val groupId = wire.g ?: return null
            if (inviterHash.isBlank() || groupId.isBlank()) return null
            GroupInvite(
                version = wire.v,
                inviterHash = inviterHash,
                groupId = groupId,
                groupName = wire.n ?: "",
                ts = wire.ts
            )
        } catch (e: Exception) {
            // Every decode or JSON failure ends here, so callers only ever see null, never an
            // exception.
            Log.w(TAG, "decodeGroupInviteLink: invalid link — ${e.message}")
            null
        }
    }

    /**
     * generateGroupInviteLink(groupId) → String
     *
     * Produces a `qwing:gi:<base64url>` link for [groupId].
     * Throws [IllegalStateException] if the identity key or group are unavailable.
     */
    suspend fun generateGroupInviteLink(groupId: String): String {
        val pubKey   = securePrefs.getDilithiumPublicKey() ?: throw IllegalStateException("generateGroupInviteLink: no identity key")
        // The inviter is identified by the SHA-256 of our Dilithium public key, the same value
        // that acceptGroupInvite passes to lookupByHash.
        val myHash   = crypto.sha256(pubKey)
        val group    = db.groupDao().getById(groupId) ?: throw IllegalStateException("generateGroupInviteLink: unknown group")
        return encodeGroupInviteLink(
            GroupInvite(
                version     = 1,
                inviterHash = myHash,
                groupId     = groupId,
                groupName   = group.name,
                ts          = System.currentTimeMillis()
            )
        )
    }

    /**
     * revokeGroupInviteLinks(groupId)
     *
     * Records the current timestamp as the cutoff before which invite links
     * for [groupId] count as revoked.
     */
    fun revokeGroupInviteLinks(groupId: String) {
        // Only the cutoff time is stored per group; no link is changed, so links are checked
        // against their ts field.
        securePrefs.setGroupInvitesRevokedBefore(groupId, System.currentTimeMillis())
    }

    /**
     * acceptGroupInvite(inviterHash, groupId, name, ts)
     *
     * If the inviter is not yet a known contact, adds them and sends our profile
     * key. Then sends a `gjoin` control message to the inviter.
     */
    suspend fun acceptGroupInvite(
        inviterHash: String,
        groupId: String,
        @Suppress("UNUSED_PARAMETER") name: String,
        ts: Long
    ) {
        // 1. Ensure inviter is a contact — add if not.
        val response = contactRepo.lookupByHash(inviterHash)
        // The id from the lookup response decides whether the inviter is already known locally.
        val contactId = response.id
        val existing = db.contactDao().getById(contactId)
        if (existing == null) {
            contactRepo.addContact(response.publicKey, response.username)
            // Send our profile key to the new contact.
            try { sendProfileKey(contactId) } catch (e: Exception) {
                // A failed profile-key exchange is logged with only the first 8 characters of the
                // id and does not stop the "gjoin" message.
                Log.w(TAG, "acceptGroupInvite: profile exchange failed for ${contactId.take(8)}: ${e.message}")
            }
        }

        // 2. Send gjoin control message to the inviter.
        val payload = gson.toJson(mapOf("_t" to "gjoin", "gid" to groupId, "ts" to ts))
        // The invite's ts is echoed back so the inviter can compare it with any revocation cutoff.
        sendControlMessage(contactId, payload)
        Log.d(TAG, "acceptGroupInvite: sent gjoin for ${groupId.take(10)} to ${contactId.take(8)}")
    }

    /**
     * setGroupJoinApproval(groupId, needsApproval) → Unit
     *
     * Updates the group's join-approval policy locally and broadcasts the
     * group settings to its members.
     */
    suspend fun setGroupJoinApproval(groupId: String, needsApproval: Boolean) {
        securePrefs.setGroupJoinApproval(groupId, needsApproval)
        // The policy is stored before broadcasting, so the broadcast sees the new value.
        broadcastGroupSettings(groupId)
    }

}

/**
 * File-private log tag shared by every Log call above.
 */
private const val TAG = "MessengerRepo"
