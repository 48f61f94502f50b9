package io.sybera.qwing.data.repository

/**
 * Seals a forwarded message's [payload] with [contactId]'s ratchet session, saves the
 * advanced session and returns the envelope hex.
 */
internal suspend fun MessengerRepository.forwardEnvelopeHex(
	contactId: String,
	myIdentityKey: String,
	payload: String
): String {
	val session = ensureSession(contactId, myIdentityKey)
	val result = crypto.ratchetEncrypt(session, payload, myIdentityKey)
	// Saved right after sealing, so the next seal for this contact continues from the advanced
	// state.
	sessionManager.saveSession(contactId, result.sessionJson)
	return result.envelopeHex
}
