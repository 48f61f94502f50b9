/*
 * CryptoProvider.encapsulate fills this from the native JSON fields "ct" and "ss".
 */
package io.sybera.qwing.crypto

data class EncapsResult(val ciphertext: String, val sharedSecret: String)
