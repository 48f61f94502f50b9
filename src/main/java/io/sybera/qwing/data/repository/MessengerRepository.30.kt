/*
 * Processes profile-key traffic from a contact in two private suspend handlers. A received key is
 * checked as base64, length and version, then stored on the contact; the handler then tries to
 * refresh the encrypted profile blob from the prekey bundle and syncs the cached conversation
 * name. Only the first key for a contact starts a background follow-up on bgScope. A key request
 * is dropped for deleted or blocked contacts, and otherwise answered on bgScope, so neither
 * handler waits for its follow-up.
 */
package io.sybera.qwing.data.repository

import android.util.Base64
import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.QwingApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One shared instance owns bgScope, so launched follow-ups can outlive the handler call that
 * started them.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val api: QwingApi,
    internal val securePrefs: SecurePrefs,
    internal val db: QwingDatabase,
    private val bgScope: CoroutineScope
) {

    // ──────────────────── Profile key management ────────────────────

    private suspend fun handleProfileKey(parsed: StructuredContent, contactId: String) {
        val payload = parsed.json ?: return

        val keyBase64 = payload.get("key")?.asString ?: return
        // A missing version counts as 0, so a versionless key is rejected whenever a stored key
        // has a higher version.
        val version = payload.get("version")?.asInt ?: 0

        // Validate key is valid base64 and correct length (32 bytes)
        val keyBytes = try {
            Base64.decode(keyBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return // Malformed base64 — discard
        }
        // Only exactly 32 decoded bytes pass; for example, a 44-character padded base64 string
        // decodes to 32 bytes.
        if (keyBytes.size != 32) {
            Log.w("MessengerRepo", "handleProfileKey: bad key size ${keyBytes.size} from ${contactId.take(8)}")
            return
        }

        val existing = db.contactDao().getById(contactId) ?: return
        // Read before the update because the stored key is overwritten below. Equal versions are
        // accepted, so a re-sent key with the same version is stored again.
        val isFirstKeyReceipt = existing.profileKey == null
        // Reject stale key versions
        if (existing.profileKey != null && version < existing.profileVersion) {
            Log.d("MessengerRepo", "handleProfileKey: stale v$version < ${existing.profileVersion}, ignoring")
            return
        }
        db.contactDao().updateProfileKey(contactId, keyBytes, version)
        // Successful exchange — reset the bootstrap backoff.
        clearProfileKeyBootstrapBackoff(contactId)
        Log.d("MessengerRepo", "Profile key v$version stored for ${contactId.take(8)}")

        // Fetch the encrypted profile blob from the server
        try {
            val bundle = api.getPrekeyBundle(contactId)
            val encryptedProfileB64 = bundle.encryptedProfile
            val encryptedProfileBytes = if (encryptedProfileB64 != null)
                Base64.decode(encryptedProfileB64, Base64.DEFAULT) else null
            // The blob is kept only if the server's version is at least the key version; for
            // example, a bundle at v3 with a key at v4 is skipped.
            if (encryptedProfileBytes != null && bundle.profileVersion >= version) {
                db.contactDao().updateEncryptedProfile(contactId, encryptedProfileBytes, bundle.profileVersion)
            }
        } catch (e: Exception) {
            // Any refresh failure, including bad base64 in the blob, is only logged, and the new
            // key stays stored.
            Log.w("MessengerRepo", "Encrypted-profile refresh failed for ${contactId.take(8)}: ${e.message}")
        }

        // Update cached display name in case it changed
        val updated = db.contactDao().getById(contactId)
        if (updated != null) {
            val resolved = resolveProfile(updated)
            // Falls back to the username, then to the first 8 characters of contactId.
            val displayName = resolved.displayName ?: updated.username ?: contactId.take(8)
            val conv = db.conversationDao().getById(contactId)
            if (conv != null && conv.contactName != displayName) {
                db.conversationDao().upsert(conv.copy(contactName = displayName))
            }
        }

        // Follow up in the background only on the first key receipt, never on a re-send.
        if (isFirstKeyReceipt) {
            bgScope.launch { profileKeyFollowUp(this@MessengerRepository, contactId) }
        }
    }

    /** Handle an incoming profile-key request. */
    private suspend fun handleProfileKeyRequest(contactId: String) {
        if (securePrefs.deletedContactIds.contains(contactId)) return
        val contact = db.contactDao().getById(contactId) ?: return
        if (contact.isBlocked) return

        // Answer the request in the background.
        bgScope.launch { profileKeyRequestFollowUp(this@MessengerRepository, contactId) }
    }


}
