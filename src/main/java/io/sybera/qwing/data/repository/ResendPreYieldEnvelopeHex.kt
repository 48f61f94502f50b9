package io.sybera.qwing.data.repository

/**
 * Seals [plaintext] with [contactId]'s ratchet session (set up through `ensureSession`
 * if needed), saves the advanced session and returns the envelope hex.
 */
internal suspend fun MessengerRepository.resendPreYieldEnvelopeHex(
	contactId: String,
	myIdentityKey: String,
	plaintext: String
): String {
	val session = ensureSession(contactId, myIdentityKey)
	val result = crypto.ratchetEncrypt(session, plaintext, myIdentityKey)
	// Saved right after sealing, so the next seal for this contact continues from the advanced
	// state.
	sessionManager.saveSession(contactId, result.sessionJson)
	return result.envelopeHex
}
