package io.sybera.qwing.data.repository

/**
 * Thrown when a peer presents a public key that doesn't match the contact we
 * already have for that peer.
 */
class PeerIdentityChangedException(
    val contactId: String,
    val newPublicKey: String,
) : Exception("peer identity changed for $contactId")
