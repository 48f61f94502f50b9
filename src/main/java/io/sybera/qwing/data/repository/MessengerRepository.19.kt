/*
 * Decrypts a peer-to-peer message from a stored contact under that contact's session lock, removes
 * its padding and passes it to handleDecryptedContent as a PendingMessageDto. Each delivery id
 * goes through a claim protocol: tryStartIncomingMessage claims it, and after a successful claim
 * every exit either marks it processed or releases it. Messages from blocked contacts are dropped
 * before any claim is taken. Both the database flag and blockedIdsCache can mark a contact as
 * blocked.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.PendingMessageDto
import io.sybera.qwing.util.MessagePadding
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    private val sessionManager: SessionManager,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase
) {

    @Volatile
    private var blockedIdsCache: Set<String> = emptySet()

    /**
     * Handle an incoming P2P message.
     *
     * Routes the decrypted content through [handleDecryptedContent] so every
     * content type gets the same handling as other delivered messages.
     *
     * Returns true when the message was handled: persisted, already processed,
     * a decoy, or from a blocked contact. Returns false when it could not be
     * handled yet. On an unexpected exception the in-progress marker is
     * released and the exception is rethrown.
     */
    suspend fun handleIncomingP2PMessage(
        contactId: String,
        ciphertext: String,
        clientId: String
    ): Boolean {
        // Without the local identity key nothing can be decrypted, so false reports the message as
        // not yet handled.
        val qwingUserId = securePrefs.getDilithiumPublicKey() ?: return false
        // Only the first eight characters of the contact id are logged.
        val contact = db.contactDao().getById(contactId) ?: run {
            android.util.Log.w("MessengerRepo", "P2P: No contact found for ${contactId.take(8)}")
            return false
        }

        // Returning true makes a blocked contact's message count as handled, and because this runs
        // before the claim, no dedupe state is recorded for it.
        if (contact.isBlocked || contactId in blockedIdsCache) {
            android.util.Log.w("MessengerRepo", "P2P: Dropping message from blocked contact ${contactId.take(8)}")
            return true
        }

        // A tombstone on a contact that still exists is stale: clear it and
        // accept the message.
        if (securePrefs.getDeletedContactIds().contains(contactId)) {
            android.util.Log.w("MessengerRepo", "P2P: stale tombstone on active contact ${contactId.take(8)} — clearing + accepting")
            securePrefs.unmarkContactDeleted(contactId)
        }

        // Session-level dedupe for P2P so the same delivery is not
        // decrypted twice.
        val deliveryId = clientId
        // P2P messages have no separate dedupe hash, so the delivery id
        // is used for both keys.
        val dedupeHash = deliveryId
        // Only Started gives this call ownership of the claim, and from then on every path must
        // mark or release deliveryId.
        when (tryStartIncomingMessage(deliveryId, dedupeHash)) {
            IncomingStart.Duplicate -> {
                // This delivery was already processed.
                return true
            }
            IncomingStart.InProgress -> {
                // Another delivery with this id is currently being processed.
                return false
            }
            IncomingStart.Started -> { /* proceed */ }
        }

        try {
            // Serialise ratchet mutation per contact.
            val result = sessionManager.withSessionLock(contactId) {
                sessionManager.decryptFromVerifiedContact(
                    contactId = contactId,
                    myUserId = qwingUserId,
                    contactQwingUserId = contact.qwingUserId,
                    e2eeData = ciphertext,
                    contactHybridIdentityKey = contact.x3dhIdentityKey,
                    contactX25519IdentityKeyB64 = contact.identityKey.takeIf { it.isNotEmpty() }
                )
            }
            // A null result means decryption failed, and releasing the claim lets a later delivery
            // with the same id try again.
            if (result == null) {
                releaseIncomingMessage(deliveryId)
                return false
            }

            if (result.isDecoy) {
                // Nothing to store for a decoy, but the delivery still
                // counts as processed.
                markIncomingMessageProcessed(deliveryId)
                return true
            }

            val padded = result.plaintext ?: run {
                releaseIncomingMessage(deliveryId)
                return false
            }
            // Padding is removed before the content is interpreted, so handleDecryptedContent
            // never sees it.
            val stripped = MessagePadding.unpad(padded)
            // Instant.toString gives an ISO-8601 UTC timestamp, which is used as receivedAt.
            val now = java.time.Instant.now().toString()

            // The delivery id serves both as the message id and as the
            // client id of the stored message.
            val msg = PendingMessageDto(
                id = deliveryId,
                fromUserId = contactId,
                e2eePayload = ciphertext,
                transportType = null,
                receivedAt = now,
                messageId = deliveryId
            )
            // The boolean from handleDecryptedContent alone decides whether the claim is marked
            // processed or released.
            val processed = handleDecryptedContent(msg, contactId, contact, stripped)
            if (processed) {
                markIncomingMessageProcessed(deliveryId)
                android.util.Log.d("MessengerRepo", "P2P message processed successfully")
            } else {
                // Content was not handled: release the in-progress marker
                // so a later retry can take over.
                releaseIncomingMessage(deliveryId)
            }
            return processed
        } catch (e: Exception) {
            // Release the in-progress marker on unexpected exceptions so
            // later deliveries can re-attempt.
            releaseIncomingMessage(deliveryId)
            // The original exception reaches the caller only after the claim has been released.
            throw e
        }
    }

}
