package io.sybera.qwing.data.repository

import android.util.Log

import io.sybera.qwing.crypto.RatchetDecryptResult
import io.sybera.qwing.data.local.entity.ContactEntity

/**
 * P2P ratchet decrypt with automatic desync recovery.
 *
 * Recovery strategy:
 * - Primary: use the stored session (or, if none, a fresh responder bootstrap
 *   session built from this message) and try to decrypt.
 * - Fallback (tie-breaker): if decrypt fails, a session was already stored, AND
 *   the local public key > contact public key lexicographically, build a fresh
 *   responder session from this message and decrypt with that session.
 */
internal suspend fun MessengerRepository.decryptP2PMessage(
    contactId: String,
    contact: ContactEntity,
    myIdentityKey: String,
    ciphertext: String,
): RatchetDecryptResult? {
    val existingSession = sessionManager.loadSession(contactId)
    // This is captured before the bootstrap fallback, so the tie-breaker can tell a stored session
    // from one just built from this message.
    val hadExistingSession = (existingSession != null)
    val activeSession =
        existingSession
            ?: buildResponderBootstrapSession(contact.publicKey, myIdentityKey, ciphertext)
            ?: return null

    return try {
        val result =
            crypto.ratchetDecrypt(
                activeSession,
                ciphertext,
                contact.publicKey,
                myIdentityKey,
            )
        if (result.error != null) {
            // Tie-breaker: only the lexicographically higher key rebuilds a responder session.
            val weAreResponder = myIdentityKey.lowercase() > contact.publicKey.lowercase()
            val fallback =
                if (hadExistingSession && weAreResponder) {
                    buildResponderBootstrapSession(contact.publicKey, myIdentityKey, ciphertext)
                } else {
                    null
                }
            if (fallback == null) {
                // A failed first-time bootstrap, or the lower-key side, gives up here without
                // changing stored state.
                return null
            }
            val fresh =
                crypto.ratchetDecrypt(
                    fallback,
                    ciphertext,
                    contact.publicKey,
                    myIdentityKey,
                )
            if (fresh.error != null) {
                null
            } else {
                Log.d("MessengerRepo", "P2P session recovery succeeded for ${contactId.take(8)}")
                // The stored session is replaced only after the fallback decrypt succeeds. A
                // failed fallback leaves the old session untouched.
                sessionManager.saveSession(contactId, fresh.sessionJson)
                fresh
            }
        } else {
            sessionManager.saveSession(contactId, result.sessionJson)
            result
        }
    } catch (e: Exception) {
        // Log only the exception type, not its message. Caller sees a `null` result.
        Log.e("MessengerRepo", "P2P decrypt failed for ${contactId.take(8)}: ${e::class.java.simpleName}")
        null
    }
}
