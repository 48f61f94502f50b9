/*
 * Syncs contacts with the server, then pulls the pending-message batch for the local identity and
 * acknowledges the messages it handled. Contacts are reconciled in both directions and the blocked
 * list is refreshed. Each message then goes to processIncomingMessage, or to handleDecryptFailure
 * if that returns false or throws. The handled ids are acked together at the end. Retry counters
 * and sticky ids live in concurrent collections on the singleton, so they persist across fetch
 * passes. A failed contact sync is only logged, but a failed pending-message fetch ends the pass
 * with an empty set.
 */
package io.sybera.qwing.data.repository

import android.util.Base64
import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.remote.AckRequest
import io.sybera.qwing.data.remote.AddContactRequest
import io.sybera.qwing.data.remote.QwingApi
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import java.util.concurrent.ConcurrentHashMap

@Singleton
class MessengerRepository(
    private val api: QwingApi,
    val securePrefs: SecurePrefs,
    val db: QwingDatabase
) {
    companion object {
        private const val TAG = "MessengerRepo"
    }

    /** Decrypt attempts per message id. */
    private val messageDecryptAttempts = ConcurrentHashMap<String, Int>()

    /** Message ids held back during session setup. */
    val sessionSetupStickyMsgIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** In-memory cache of the contact ids the server reports as blocked.
     *  Volatile for cross-thread visibility. */
    @Volatile
    private var blockedIdsCache: Set<String>? = null

    // ── Pending messages ─────────────────────────────────────────

    /** Sync contacts with the server, then fetch, process and ack pending
     *  messages. Returns the ids of contacts that received new messages. */
    private suspend fun fetchPendingMessagesInternal(): Set<String> {
        // Without an identity key nothing is synced or fetched, and the caller gets an empty set.
        val myIdentityKey = securePrefs.getDilithiumPublicKey() ?: run {
            Log.w(TAG, "FETCH: no identity key, skip")
            return emptySet()
        }
        // Recover contacts the server has that we've lost locally, skipping
        // the ones the user deleted.
        try {
            val serverContacts = api.getContacts().contacts
            Log.d(TAG, "FETCH: server returned ${serverContacts.size} contacts")
            val deleted = securePrefs.getDeletedContactIds()
            // Deleted ids are dropped only from the upsert. The server-id set built below still
            // uses the unfiltered list, so a deleted contact that the server still has is not
            // pushed back.
            val filtered = serverContacts.filter { it.contactId !in deleted }

            val entities = filtered.map { dto ->
                ContactEntity(
                    contactId = dto.contactId,
                    publicKey = dto.contactPublicKey,
                    addedAt = parseTimestamp(dto.addedAt),
                    displayName = dto.username,
                    encryptedProfile = dto.encryptedProfile?.let { Base64.decode(it, Base64.DEFAULT) },
                    profileVersion = dto.profileVersion,
                )
            }
            if (entities.isNotEmpty()) {
                db.contactDao().upsertAllFromSync(entities)

                // Make sure every synced contact has a conversation.
                ensureConversationsForContacts(entities)
            }

            // Refresh the server-blocked-contacts cache.
            val blocked = api.listBlocked().blocked
            // The cache is set before the database sync. If syncBlockedList throws, the cache
            // already holds the new list; if listBlocked throws, the old cache stays.
            blockedIdsCache = blocked.toSet()
            db.contactDao().syncBlockedList(blocked)

            // Reverse reconcile: push any contact we have locally but the
            // server doesn't.
            val serverIds = serverContacts.map { it.contactId }.toSet()
            // first() takes the current snapshot of the contact flow. Each local contact missing
            // on the server is re-added by its public key, and a failure on one contact does not
            // stop the rest.
            db.contactDao().getAll().first().forEach { local ->
                if (local.contactId !in serverIds) {
                    try {
                        api.addContact(AddContactRequest(public_key = local.publicKey))
                        Log.d(TAG, "Reconciled local-only contact ${local.contactId.take(8)} to server")
                    } catch (e: Exception) {
                        // Best effort; the next fetch tries again.
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to sync contacts before fetch", e)
        }

        val response = try {
            api.getPendingMessages()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch pending messages", e)
            return emptySet()
        }
        Log.w(TAG, "FETCH: got ${response.messages.size} pending messages")
        if (response.messages.isEmpty()) return emptySet()

        val ackIds = mutableListOf<String>()
        // Contacts looked up while processing this batch.
        val contactCache = mutableMapOf<String, ContactEntity>()
        val contactsWithNewMessages = mutableSetOf<String>()
        for (msg in response.messages) {
            // This check runs before processing, so a redelivered message already in the database
            // is not reported as new. For example, an id found here is skipped at the not-stored
            // check below even if it is handled again.
            val wasStored = db.messageDao().getById(msg.id) != null
            try {
                // The same contactCache map is passed to every call in this batch, including
                // failure handling.
                val decrypted = processIncomingMessage(msg, myIdentityKey, contactCache)
                if (decrypted) {
                    ackIds.add(msg.id)
                } else {
                    // Failure handling receives ackIds, so it can decide whether this id gets
                    // acked. Thrown exceptions take the same path.
                    handleDecryptFailure(msg, ackIds, myIdentityKey, contactCache)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to process message ${msg.id.take(8)}", e)
                handleDecryptFailure(msg, ackIds, myIdentityKey, contactCache)
            }
            // Only a message stored during this pass counts as new.
            if (!wasStored) {
                // The result is keyed by the stored row's contactId, whatever the handlers
                // recorded it under.
                val stored = db.messageDao().getById(msg.id)
                if (stored != null) {
                    contactsWithNewMessages.add(stored.contactId)
                }
            }
        }

        // Ack the handled messages, then clear their retry counter and
        // sticky session-setup state.
        if (ackIds.isNotEmpty()) {
            try {
                // The counters and sticky ids are cleared only after a successful ack. If the ack
                // throws, they are kept and the server can redeliver those ids.
                api.ackMessages(AckRequest(message_ids = ackIds))
                ackIds.forEach {
                    messageDecryptAttempts.remove(it)
                    sessionSetupStickyMsgIds.remove(it)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to ack messages", e)
            }
        }
        Log.d(TAG, "FETCH: ${contactsWithNewMessages.size} contact(s) with new messages")
        // The set is returned even when the ack failed, so it reflects what was stored, not what
        // was acked.
        return contactsWithNewMessages
    }

}
