/*
 * Pairs an envelope hex and session JSON with an optional KEM ciphertext.
 */
package io.sybera.qwing.crypto

data class RatchetEncryptResult(
    val envelopeHex: String,
    val sessionJson: String,
    val kemCiphertext: String?,
)
