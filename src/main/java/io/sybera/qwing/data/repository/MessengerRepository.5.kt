/*
 * Sits between the remote API and the local Room database for contacts, messages and file
 * attachments. loadContacts pulls the server contact list into Room and mirrors the server block
 * list into memory and the database. It then re-sends contacts that exist only locally and returns
 * what Room holds. addContact writes to the server first and stores locally only after the server
 * returns an id. The observe and lookup methods only read Room, so they reflect what the write
 * methods last stored.
 */
package io.sybera.qwing.data.repository

import android.util.Base64
import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.remote.AddContactRequest
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.domain.model.Message
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class MessengerRepository @Inject constructor(
    private val api: QwingApi,
    val db: QwingDatabase,
) {

    // ── Blocking ──

    @Volatile
    private var blockedIdsCache: Set<String>? = null

    /**
     * Sync the contacts list from the server. New contacts are stored in Room.
     * Also syncs the server-side block list to the local cache and database.
     */
    suspend fun loadContacts(): List<Contact> {
        val resp = api.getContacts()
        // encryptedProfile is Base64-decoded only when the server sends one; otherwise it stays
        // null.
        val entities = resp.contacts.map { dto ->
            ContactEntity(
                contactId = dto.contactId,
                publicKey = dto.contactPublicKey,
                addedAt = parseTimestamp(dto.addedAt),
                displayName = dto.username,
                encryptedProfile = dto.encryptedProfile?.let { Base64.decode(it, Base64.DEFAULT) },
                profileVersion = dto.profileVersion,
            )
        }
        db.contactDao().upsertAllFromSync(entities)
        // Runs after the upsert so conversations are created for the same entities just stored.
        ensureConversationsForContacts(entities)

        // ── Sync blocked list from server ──────────────────────────────
        try {
            val blockedResp = api.listBlocked()
            val serverBlocked = blockedResp.blocked
            // The cache is replaced wholesale, so an id dropped on the server disappears here as
            // well; if listBlocked throws, the previous cache and database state are kept.
            blockedIdsCache = serverBlocked.toSet()
            db.contactDao().syncBlockedList(serverBlocked)
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Block list sync failed: ${e.message}")
            // Non-fatal: keep the existing local state
        }

        // ── Contact reconcile ────────────────────────────────────────────
        // If this device has contacts the server doesn't know about,
        // re-register them on the server.
        try {
            // Uses ids from the earlier getContacts response rather than a fresh fetch: if Room
            // holds A and B but the server returned only A, B's publicKey is sent to addContact.
            val serverContactIds = resp.contacts.map { it.contactId }.toSet()
            // first() takes one snapshot of the Flow instead of keeping a subscription open.
            val localContacts = db.contactDao().getAll().first()
            for (local in localContacts) {
                if (local.contactId !in serverContactIds) {
                    // A failure for one contact is swallowed so the loop continues; the outer
                    // catch covers the Room read.
                    try {
                        api.addContact(AddContactRequest(local.publicKey))
                        Log.d("MessengerRepo", "Reconciled local-only contact ${local.contactId.take(8)} to server")
                    } catch (e: Exception) {
                        // Server rejected the contact; skip it
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Contact reconcile failed: ${e.message}")
        }

        // Reads Room again, so the result includes local-only contacts as well as the server ones
        // upserted above.
        return db.contactDao().getAll().first().map { it.toDomain() }
    }

    /** Add contact on the server and store locally. Returns the new contact. */
    suspend fun addContact(publicKey: String): Contact {
        // If the server call throws, nothing is inserted locally.
        val resp = api.addContact(AddContactRequest(publicKey))
        // Only id, key and local time are set here; every other field keeps its ContactEntity
        // default.
        val entity = ContactEntity(
            contactId = resp.contactId,
            publicKey = publicKey,
            addedAt = System.currentTimeMillis(),
        )
        db.contactDao().insert(entity)
        return entity.toDomain()
    }

    /** Observe contacts from Room. */
    fun observeContacts(): Flow<List<Contact>> =
        db.contactDao().getAll().map { list -> list.map { it.toDomain() } }

    // ── Messages ──────────────────────────────────────────────────────────

    /** Observe messages for a contact. */
    fun getMessages(contactId: String): Flow<List<Message>> =
        db.messageDao().getMessages(contactId).map { list -> list.map { it.toDomain() } }

    // ── File attachments ──────────────────────────────────────────────────

    /** Update the local file URI for a message. */
    suspend fun updateFileUri(messageId: String, fileUri: String) {
        db.messageDao().updateFileUri(messageId, fileUri)
    }

    /** Get the file encryption key for a message. */
    suspend fun getFileKey(messageId: String): String? {
        // Returns null both when no message has this id and when the message has no key.
        return db.messageDao().getById(messageId)?.fileKey
    }

    suspend fun getMessageById(messageId: String): Message? {
        return db.messageDao().getById(messageId)?.toDomain()
    }

}
