/*
 * Carries a decryption's plaintext or error, session JSON and decoy flag.
 */
package io.sybera.qwing.crypto

data class RatchetDecryptResult(
    val plaintext: String?,
    val sessionJson: String,
    val isDecoy: Boolean,
    val error: String?,
)
