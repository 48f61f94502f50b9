/*
 * Unchecked error that CryptoProvider throws whenever a QwingCrypto call returns null.
 */
package io.sybera.qwing.crypto

class CryptoException(message: String) : RuntimeException(message)
