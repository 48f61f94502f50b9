package io.sybera.qwing.util

/**
 * Padding of message payloads: a sender may fill a payload up to a fixed size with trailing NUL
 * characters, so that ciphertext lengths do not tell message lengths.
 */
object MessagePadding {
    /** [padded] without its trailing NUL padding; a payload that carries none comes back as it is. */
    fun unpad(padded: String): String = padded.trimEnd('\u0000')
}
