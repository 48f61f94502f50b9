package io.sybera.qwing.data.repository

/**
 * Thrown when a peer's prekey bundle carries an identity key other than
 * the pinned one, but its signed prekey verifies under the new key.
 * Caller should surface an accept-or-block prompt; on accept, call
 * [MessengerRepository.acknowledgePeerIdentityChange].
 * On reject, simply don't send.
 */
class PeerIdentityChangedException(
    val contactId: String,
    val newPublicKey: String
) : Exception("Identity key rotated for $contactId — acknowledge or block.")
