package io.sybera.qwing.data.repository

import android.util.Base64
import android.util.Log

import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.ConversationEntity
import io.sybera.qwing.data.remote.AddContactRequest
import io.sybera.qwing.data.remote.LookupResponse
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.ReportBody
import io.sybera.qwing.data.remote.UsernameLookupResponse
import io.sybera.qwing.domain.model.Contact

import java.time.Instant

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Contact management: add contacts via QR/key, sync from server,
 * observe the contact list.
 */
@Singleton
class ContactRepository @Inject constructor(
    private val api: QwingApi,
    private val db: QwingDatabase,
    private val crypto: CryptoProvider,
    private val securePrefs: SecurePrefs,
    private val sessionManager: SessionManager,
) {
    /** Our own Q-ID: the SHA-256 of our identity key, the hash [lookupByHash] finds us by. */
    fun ownPublicKeyHash(): String? = securePrefs.dilithiumPublicKey?.let { crypto.sha256(it) }

    /** All local contacts as a Flow */
    fun observeContacts(): Flow<List<Contact>> =
        db.contactDao().getAll().map { list -> list.map { it.toDomain() } }

    /** Sync contacts from the server */
    suspend fun syncContacts() {
        try {
            val response = api.getContacts()

            // Filter out contacts we've deliberately deleted locally but the server
            // still returns, so a sync cannot resurrect a deleted contact.
            val deletedIds = securePrefs.deletedContactIds
            val contacts = response.contacts
                .filter { it.contactId !in deletedIds }
                .map {
                    ContactEntity(
                        it.contactId,
                        it.contactPublicKey,
                        parseTimestamp(it.addedAt),
                        false,
                        false,
                        it.username,
                        encryptedProfile = it.encryptedProfile?.let { b64 -> Base64.decode(b64, Base64.DEFAULT) },
                        profileVersion = it.profileVersion,
                    )
                }
            db.contactDao().upsertAllFromSync(contacts)
            // The filtered count is the server total minus the kept rows. For example, 10 returned
            // with 2 tombstoned logs "Synced 8 … filtered 2".
            Log.d("ContactRepo", "Synced ${contacts.size} contacts (filtered ${response.contacts.size - contacts.size} tombstoned)")

            // Sync block list alongside contacts
            syncBlockedList()
        } catch (e: Exception) {
            Log.e("ContactRepo", "Failed to sync contacts: ${e.message}")
            // The error is rethrown after logging, so callers see the failure. In that case the
            // block list is not synced.
            throw e
        }
    }

    /** Sync the blocked-user list from the server and update local flags. */
    suspend fun syncBlockedList() {
        try {
            val response = api.listBlocked()
            db.contactDao().syncBlockedList(response.blocked)
            Log.d("ContactRepo", "Synced block list: ${response.blocked.size} blocked")
        } catch (e: Exception) {
            // Block-list failures are swallowed, so a contact sync that got this far still counts
            // as successful.
            Log.w("ContactRepo", "Failed to sync block list: ${e.message}")
        }
    }

    /**
     * Block a contact: tell the server, mark the local row, and purge any queued rows for this contact.
     */
    suspend fun blockContact(contactId: String) {
        // The server call comes first. If it throws, the local flag is not set and the queued rows
        // are kept.
        api.blockUser(contactId)
        db.contactDao().setBlocked(contactId, true)
        db.offlineQueueDao().clearForContact(contactId)
    }

    /**
     * Unblock a contact on the server and clear the local flag.
     */
    suspend fun unblockContact(contactId: String) {
        // If the server call throws, the local row stays blocked.
        api.unblockUser(contactId)
        db.contactDao().setBlocked(contactId, false)
    }

    /** Report a contact. Does NOT block them locally. */
    suspend fun reportContact(contactId: String, reason: String, details: String? = null) {
        api.reportUser(contactId, ReportBody(reason = reason, details = details))
    }

    /**
     * Read the local `blocked` flag for a contact. Returns true (blocked)
     * defensively when the row is missing.
     */
    suspend fun isBlockedLocal(contactId: String): Boolean =
        db.contactDao().isBlockedLocal(contactId) ?: true

    /**
     * Add a new contact by public key and return it.
     *
     * Existing local data for the contact (addedAt, profile) is preserved,
     * and an existing conversation is left untouched.
     */
    suspend fun addContact(publicKey: String, lookupDisplayName: String? = null): Contact {
        // If this request throws, no local state has changed yet, and any tombstone is still in
        // place.
        val response = api.addContact(AddContactRequest(publicKey))

        // Intentional re-add (after a prior delete on this device) — clear the
        // tombstone so sync no longer filters this contact out.
        securePrefs.unmarkContactDeleted(response.contactId)

        // Clear session state when no session can be loaded for this contact.
        val existingSession = sessionManager.loadSession(response.contactId)
        // A session that loads is kept as is, so re-adding a contact with a loadable session does
        // not reset it. Clearing happens only when nothing loads.
        if (existingSession == null) {
            sessionManager.clearSession(response.contactId)
        }

        // Display name: lookup display name → first 8 chars of the contactId.
        val displayName = lookupDisplayName
            ?: response.contactId.take(8)

        // Preserve addedAt and profile fields from any existing row.
        val existing = db.contactDao().getById(response.contactId)
        // A re-add keeps the original addedAt. Only a contact with no local row gets the current
        // time.
        val preservedAddedAt = existing?.addedAt ?: System.currentTimeMillis()

        val entity = ContactEntity(
            response.contactId,
            publicKey,
            preservedAddedAt,
            false,
            false,
            lookupDisplayName ?: existing?.username,
            encryptedProfile = existing?.encryptedProfile,
            profileVersion = existing?.profileVersion ?: 0,
        )
        db.contactDao().upsertFromSync(entity)

        // Ensure a conversation exists so the contact appears in the inbox.
        if (db.conversationDao().getById(response.contactId) == null) {
            // A conversation is created only when none exists. An existing one keeps its current
            // name and state.
            db.conversationDao().upsert(
                ConversationEntity(
                    response.contactId,
                    displayName,
                    null,
                    System.currentTimeMillis(),
                    0,
                    false,
                )
            )
        }

        // Only the first 8 characters of the id are logged.
        Log.d("ContactRepo", "Added contact + conversation: ${response.contactId.take(8)}")
        return entity.toDomain()
    }

    /**
     * Delete a contact and its entire conversation (messages, session, queue).
     */
    suspend fun deleteContact(contactId: String) {
        // Local wipe first — non-cancellable so an early caller-cancellation
        // still clears the contact, conversation, messages, and tombstone set.
        // The tombstone blocks any sync from resurrecting the row.
        withContext(NonCancellable) {
            // Everything in this block runs even if the caller is cancelled, so the row delete and
            // the tombstone always land together.
            db.contactDao().deleteById(contactId)
            securePrefs.markContactDeleted(contactId)
            // Drop the bootstrapped flag too.
            securePrefs.unmarkContactBootstrapped(contactId)
            sessionManager.clearSession(contactId)
            db.offlineQueueDao().clearForContact(contactId)
            db.messageDao().deleteByContact(contactId)
            db.conversationDao().delete(contactId)
        }
        // Server-side delete is best-effort. The local delete must succeed
        // even if the backend call throws (offline, service unhealthy, etc.)
        // — the tombstone covers server resurrection on the next sync.
        try {
            // The server call runs only after the local wipe has finished. Its failure is logged
            // and not rethrown, so deleteContact succeeds offline.
            api.deleteContact(contactId)
        } catch (e: Exception) {
            Log.w("ContactRepo", "server deleteContact failed (local wipe already done): ${e.message}")
        }
        Log.d("ContactRepo", "Deleted contact + thread: ${contactId.take(8)}")
    }

    /** Look up a contact by hash (after scanning their QR code). */
    suspend fun lookupByHash(hash: String): LookupResponse {
        val response = api.lookupByHash(hash)
        // Recompute sha256 of the server-returned public key and compare
        // it (case-insensitive) to the hash that was scanned. A server that
        // returns a different key for a given hash is caught here, before
        // the contact is added.
        //
        // Throws SecurityException on mismatch.
        val computedHash = crypto.sha256(response.publicKey)
        // The comparison ignores case, so an upper-case hex hash in the scan still matches a
        // lower-case computed one. On mismatch the response is never returned, so the caller
        // cannot add a key that fails this check.
        if (!computedHash.equals(hash, ignoreCase = true)) {
            throw SecurityException(
                "lookupByHash: server-returned key does not match the scanned hash (possible MITM)"
            )
        }
        return response
    }

    /** Check if a contact is currently online */
    suspend fun isOnline(contactId: String): Boolean {
        return try {
            api.isOnline(contactId).online
        } catch (e: Exception) {
            Log.e("ContactRepo", "Failed to check online status: ${e.message}")
            // Any failure reads as offline, so callers cannot tell an error from a contact that is
            // really offline.
            false
        }
    }

    /** Get a single contact by ID */
    suspend fun getContact(contactId: String): Contact? {
        return db.contactDao().getById(contactId)?.toDomain()
    }

    /** Look up a user by username */
    suspend fun lookupByUsername(username: String): UsernameLookupResponse {
        return api.lookupByUsername(username)
    }

    private fun parseTimestamp(isoString: String): Long {
        return try {
            Instant.parse(isoString).toEpochMilli()
        } catch (_: Exception) {
            // A malformed timestamp falls back to the current time instead of failing the whole
            // sync.
            System.currentTimeMillis()
        }
    }
}
