/*
 * Bundles a public key, a challenge id and a signature, plus an optional PIN that defaults to
 * null.
 */
package io.sybera.qwing.data.remote

data class VerifyRequest(val publicKey: String, val challengeId: String, val signature: String, val regLockPin: String? = null)
