package io.sybera.qwing.data.repository

import kotlin.jvm.internal.Ref

/**
 * Seals a padded chat message payload with [contactId]'s ratchet session and saves the
 * advanced session. [isKemBootstrap] is set when the result carries a KEM ciphertext.
 */
internal suspend fun MessengerRepository.messageEnvelopeHex(
	contactId: String,
	myIdentityKey: String,
	paddedPayload: String,
	isKemBootstrap: Ref.BooleanRef
): String {
	val session = ensureSession(contactId, myIdentityKey)
	val result = crypto.ratchetEncrypt(session, paddedPayload, myIdentityKey)
	// Saved right after sealing, so the next seal continues from the advanced state.
	sessionManager.saveSession(contactId, result.sessionJson)
	// A KEM ciphertext in the result marks this envelope as a KEM bootstrap.
	isKemBootstrap.element = result.kemCiphertext != null
	return result.envelopeHex
}
