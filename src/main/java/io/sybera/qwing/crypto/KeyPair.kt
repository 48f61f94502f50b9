package io.sybera.qwing.crypto

/**
 * Keypair with a zeroizable private-key buffer.
 *
 * The private key is held as a raw [ByteArray] so it can be overwritten with
 * zeros when the key is no longer needed. The public key is kept as a String.
 */
class KeyPair(
    val publicKey: String,
    val secretKey: ByteArray
) {
    /** Zero out the secret key bytes. */
    fun clearSecret() {
        // Overwrites the array in place, so every holder of this secretKey reference sees zeros
        // afterwards. publicKey is unaffected.
        secretKey.fill(0)
    }
}
