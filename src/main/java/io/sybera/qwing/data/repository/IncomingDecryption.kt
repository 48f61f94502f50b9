/*
 * Decrypts one pending message with the contact's stored ratchet session, or with a responder
 * bootstrap session built from the ciphertext when none is stored. After a decrypt error it may
 * retry once with a freshly bootstrapped session, and it records session-setup deadlines and glare
 * in the repository's shared maps and sets. Every failure, whether reported or thrown inside the
 * try, yields null, and a session is saved only after a successful decrypt.
 */
package io.sybera.qwing.data.repository

import android.os.SystemClock
import android.util.Log

import io.sybera.qwing.crypto.RatchetDecryptResult
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.remote.PendingMessageDto

// Decryption of one incoming message, with responder-bootstrap session recovery.
internal class IncomingDecryption(
    private val repository: MessengerRepository,
    private val contactId: String,
    private val contact: ContactEntity,
    private val myIdentityKey: String,
    private val msg: PendingMessageDto
) {
    suspend fun decrypt(): RatchetDecryptResult? {
        // Get or create session
        var sessionJson = repository.sessionManager.loadSession(contactId)
        // Captured before the null branch reassigns sessionJson, so a session built here is never
        // rebuilt for a retry.
        val freshlyBuilt = sessionJson == null
        val bootstrapJson: String?
        if (sessionJson == null) {
            Log.w("MessengerRepo", "No session, trying responder bootstrap")
            // The bootstrap is derived from this message's ciphertext; null means no session can
            // be made, and decrypt returns null without trying.
            sessionJson = repository.buildResponderBootstrapSession(contact.publicKey, myIdentityKey, msg.messageCiphertext)
            if (sessionJson == null) {
                Log.w("MessengerRepo", "Responder bootstrap unavailable")
                return null
            }
        }

        // Decrypt the message
        return try {
            // Failures come back in the result's error field rather than as thrown exceptions.
            var result = repository.crypto.ratchetDecrypt(sessionJson, msg.messageCiphertext, contact.publicKey, myIdentityKey)
            if (result.error != null) {
                Log.w("MessengerRepo", "Decrypt error for ${msg.id.take(8)}: ${result.error}")
                // Transient session setup window starts here (60s from now).
                if (result.error?.contains("no receiving chain") == true) {
                    repository.contactSessionSetupUntil[contactId] =
                        android.os.SystemClock.elapsedRealtime() + 60_000L
                    repository.sessionSetupStickyMsgIds.add(msg.id)
                }
                // Retry with a rebuilt responder session only over an existing session
                // (not one we just built) and only when we are the lex-larger side.
                val iAmLexLarger = myIdentityKey.lowercase() > contact.publicKey.lowercase()
                Log.d("MessengerRepo", "Session recovery for ${contactId.take(8)} (freshlyBuilt=$freshlyBuilt iAmLexLarger=$iAmLexLarger)")
                bootstrapJson = if (!freshlyBuilt && iAmLexLarger) {
                    repository.buildResponderBootstrapSession(contact.publicKey, myIdentityKey, msg.messageCiphertext)
                } else null
                // Nothing has been saved yet, so returning here leaves the stored session as it
                // was.
                if (bootstrapJson == null) {
                    Log.w("MessengerRepo", "Responder bootstrap unavailable for retry; keeping existing session")
                    return null
                }
                // The rebuilt session is used only for this retry and is never stored unless
                // decryption succeeds.
                result = repository.crypto.ratchetDecrypt(bootstrapJson, msg.messageCiphertext, contact.publicKey, myIdentityKey)
                if (result.error != null) {
                    Log.w("MessengerRepo", "Responder bootstrap retry also failed: ${result.error}")
                    return null
                }
                Log.d("MessengerRepo", "Session recovery succeeded")
                // Fall through: save RECOVERED session
                repository.sessionManager.saveSession(contactId, result.sessionJson)
                // Mark the glare as observed and restart the session setup window.
                repository.glareObservedContacts.add(contactId)
                // The deadline restarts from now even when the missing-chain branch above has
                // already set it.
                repository.contactSessionSetupUntil[contactId] =
                    android.os.SystemClock.elapsedRealtime() + 60_000L
                result
            } else {
                // Save updated session
                repository.sessionManager.saveSession(contactId, result.sessionJson)
                result
            }
        } catch (e: Exception) {
            // Covers exceptions from decrypting, rebuilding or saving; loadSession runs outside
            // the try, so its exceptions still propagate.
            Log.w("MessengerRepo", "Decrypt exception for ${msg.id.take(8)}", e)
            null
        }
    }
}
