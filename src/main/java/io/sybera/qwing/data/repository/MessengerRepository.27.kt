package io.sybera.qwing.data.repository

import androidx.room.withTransaction
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.ConversationEntity
import io.sybera.qwing.data.remote.AddContactRequest
import io.sybera.qwing.data.remote.PendingMessageDto
import io.sybera.qwing.data.remote.QwingApi
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Links incoming sealed messages to known senders and keeps the local contact and conversation
 * tables in step with server-side contact registration.
 */
@Singleton
class MessengerRepository(
    private val api: QwingApi,
    val crypto: CryptoProvider,
    val sessionManager: SessionManager,
    val securePrefs: SecurePrefs,
    val db: QwingDatabase,
) {

    /**
     * Stores a contact learned from a verified incoming message, along with a new conversation,
     * and then registers the contact's public key on the server. The tombstone check runs first,
     * so a deleted contact gets no local rows and no server call.
     */
    private suspend fun persistAutoAddedContact(contact: ContactEntity) {
        // Never resurrect a contact the user has explicitly deleted.

        if (securePrefs.deletedContactIds.contains(contact.contactId)) {
            android.util.Log.d("MessengerRepo",
                "Auto-add skipped — ${contact.contactId.take(8)} is tombstoned")
            return
        }
        db.withTransaction {
            // The existence check and the two inserts run in one transaction, so the contact and
            // its conversation are written together or not at all. An existing contact leaves both
            // rows unchanged.
            if (db.contactDao().getById(contact.contactId) != null) return@withTransaction
            db.contactDao().insert(contact)
            // When username is null, the title falls back to the first eight characters of
            // contactId. For example, id "a1b2c3d4e5" gives the title "a1b2c3d4".
            db.conversationDao().upsert(
                ConversationEntity(
                    contact.contactId,
                    contact.username ?: contact.contactId.take(8),
                    null,
                    System.currentTimeMillis(),
                    0,
                    false,
                )
            )
            android.util.Log.d("MessengerRepo", "Auto-added new contact ${contact.contactId.take(8)} from verified incoming message")
        }
        // Also register the contact on the server.
        // Non-fatal — the local contact is already stored above.
        try {
            // This is reached even when the contact already existed locally, because
            // return@withTransaction exits only the transaction block. A server failure is logged
            // and does not undo the local rows.
            api.addContact(io.sybera.qwing.data.remote.AddContactRequest(contact.publicKey))
        } catch (e: Exception) {
            android.util.Log.d("MessengerRepo", "Server-side contact register for ${contact.contactId.take(8)}: ${e.message}")
        }
    }

    /**
     * Sealed first contact: builds a responder bootstrap session from our own
     * identity, decrypts the message, reads the sender's identity key from the
     * resulting session, then resolves that key through the server. The result
     * is trusted only if the decrypt succeeded and the resolved contact's key
     * matches. Saves the session on success.
     */
    private suspend fun trySealedFirstContact(
        msg: PendingMessageDto,
        myIdentityKey: String,
        contactsCache: Map<String, ContactEntity?>,
    ): SealedBootstrap? {
        // Without a bootstrap session there is nothing to decrypt with, so the message is not
        // handled as a sealed first contact.
        val sessionJson =
            buildResponderBootstrapSession(null, myIdentityKey, msg.messageCiphertext) ?: return null
        // A thrown exception and a result carrying an error both end in null, giving callers a
        // single failure path. Nothing is saved until the identity check below passes.
        val res = try {
            crypto.ratchetDecrypt(sessionJson, msg.messageCiphertext, null, myIdentityKey)
        } catch (e: Exception) {
            android.util.Log.w("MessengerRepo", "Sealed first-contact decrypt threw: ${e.message}")
            return null
        }
        if (res.error != null) {
            android.util.Log.d("MessengerRepo", "Sealed first-contact bootstrap failed: ${res.error}")
            return null
        }
        // Read the sender's identity key from the decrypted session state.
        val senderIdentityKey = try {
            // A missing field, a JSON null or unparsable session JSON all give a null key.
            val obj = com.google.gson.JsonParser.parseString(res.sessionJson).asJsonObject
            obj.get("theirIdentityKey")?.takeIf { !it.isJsonNull }?.asString
        } catch (_: Exception) { null }
        if (senderIdentityKey == null) {
            android.util.Log.w("MessengerRepo", "Sealed first-contact: no theirIdentityKey after decrypt")
            return null
        }

        val resolvedContactId = try {
            // The contactId comes from the server's response, so it is trusted only after the
            // local candidate's key is compared with the decrypted identity below.
            api.addContact(AddContactRequest(senderIdentityKey)).contactId
        } catch (e: Exception) {
            android.util.Log.w("MessengerRepo", "Sealed first-contact: resolve via addContact failed: ${e.message}")
            return null
        }

        // A null candidate ends the attempt with no session saved.
        val candidate = loadSenderCandidate(resolvedContactId, contactsCache) ?: return null
        // The resolved contact's own key must equal the identity the
        // decrypted session was seeded with.
        if (candidate.contact.publicKey != senderIdentityKey) {
            android.util.Log.w("MessengerRepo", "Sealed first-contact: resolved identity key mismatch — rejecting")
            return null
        }

        // The session is saved under the server-resolved id only after the keys match, so a
        // mismatch never leaves a stored session behind.
        sessionManager.saveSession(resolvedContactId, res.sessionJson)
        return SealedBootstrap(candidate, res)
    }

    /**
     * Resolve a verified sender identity from the sealed `hs` sender_hint.
     * Tries each known contact's binding against the hint. Returns the local
     * contactId on match, or null if no contact matches.
     */
    private suspend fun resolveSealedSender(
        msg: PendingMessageDto,
        myIdentityKey: String,
        contactsCache: MutableMap<String, ContactEntity?>,
    ): String? {
        // A message without hs skips contact matching entirely.
        val hint = msg.hs ?: return null
        // first() takes a single snapshot of the contacts Flow rather than continuing to observe
        // it.
        val contacts = db.contactDao().getAll().first()
        android.util.Log.d("MessengerRepo", "resolveSealedSender: contacts count=${contacts.size}")
        val matched = resolveSenderHint(hint, contacts, myIdentityKey)
        if (matched != null) {
            // Puts the matched entity into the caller's map under its contactId, so later lookups
            // for this sender can reuse it.
            contactsCache[matched] = contacts.find { it.contactId == matched }
            return matched
        }
        return null
    }

    /** Resolves a sealed sender hint to a local contactId, or null if none matches. */
    suspend fun resolveSenderHintToContactId(senderHintHex: String): String? {
        // Without our own Dilithium public key no peer binding can be computed, so the hint cannot
        // resolve.
        val myIdentityKey = securePrefs.getDilithiumPublicKey() ?: return null
        val contacts = db.contactDao().getAll().first()
        return resolveSenderHint(senderHintHex, contacts, myIdentityKey)
    }

    /**
     * Scans the contacts in order. For each one it derives a binding from that contact's key and
     * ours, then checks the hint against it. The first match wins, and an empty list gives null.
     * An exception for one contact skips only that contact, so a single bad key does not stop the
     * search.
     */
    private fun resolveSenderHint(
        hint: String,
        contacts: List<ContactEntity>,
        myIdentityKey: String,
    ): String? {
        for (c in contacts) {
            try {
                val binding = crypto.computePeerBinding(c.publicKey, myIdentityKey)
                if (crypto.verifySenderHint(hint, binding, c.publicKey)) {
                    return c.contactId
                }
            } catch (_: Exception) { /* skip this contact */ }
        }
        return null
    }

    /**
     * Returns true if an incoming push's sealed sender_hint resolves to a
     * conversation currently marked mute=true. False if the hint matches no
     * contact or the conversation lookup fails.
     */
    suspend fun shouldSuppressPushFromHint(senderHintHex: String): Boolean {
        // An unresolved hint yields false, so the push is not suppressed.
        val contactId = resolveSenderHintToContactId(senderHintHex) ?: return false
        return try {
            // A missing conversation, an unmuted one, or a failed lookup all give false.
            db.conversationDao().getById(contactId)?.isMuted == true
        } catch (_: Exception) { false }
    }

    /** Returns true if the conversation with the given contact has mute=true. */
    suspend fun isConversationMuted(contactId: String): Boolean {
        return try {
            // Same rule as the hint path: a missing row or a database exception counts as not
            // muted.
            db.conversationDao().getById(contactId)?.isMuted == true
        } catch (_: Exception) { false }
    }
}
