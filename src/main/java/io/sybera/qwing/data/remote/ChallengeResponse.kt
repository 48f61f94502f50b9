/*
 * Holds a challenge with its id, nonce and expiry, each kept as a plain string.
 */
package io.sybera.qwing.data.remote

data class ChallengeResponse(
    val challengeId: String,
    val challenge: String,
    val nonce: String,
    val expiresAt: String
)
