package io.sybera.qwing.crypto

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2-HMAC-SHA256 PIN hashing.
 */
object PinHasher {
    private const val ITERATIONS = 600_000
    private const val KEY_LENGTH = 256
    private const val ALGORITHM = "PBKDF2WithHmacSHA256"
    // Format-versioned prefix identifying the hashing scheme.
    // Format: `pbkdf2$<key-hex>`. Iteration count is implicit (current ITERATIONS).
    private const val PREFIX = "pbkdf2\$"

    fun hash(pin: String, salt: String): String {
        // Kotlin's toByteArray() encodes the salt as UTF-8. Changing ITERATIONS invalidates every
        // stored hash, because the count is not stored.
        val spec = PBEKeySpec(pin.toCharArray(), salt.toByteArray(), ITERATIONS, KEY_LENGTH)
        val factory = SecretKeyFactory.getInstance(ALGORITHM)
        val keyBytes = factory.generateSecret(spec).encoded
        // Clear the char[] from the spec so the secret doesn't linger on the heap.
        spec.clearPassword()
        // The result is PREFIX plus 64 hex chars for the 32-byte key.
        return PREFIX + keyBytes.joinToString("") { "%02x".format(it) }
    }

    // Constant-time comparison via MessageDigest.isEqual.
    fun verify(pin: String, salt: String, storedHash: String): Boolean {
        // Reject hashes from any unknown scheme (no PREFIX).
        if (!storedHash.startsWith(PREFIX)) return false
        // Full prefixed strings are compared, so a stored hash of a different length returns
        // false.
        val computed = hash(pin, salt).toByteArray(Charsets.UTF_8)
        val target = storedHash.toByteArray(Charsets.UTF_8)
        return MessageDigest.isEqual(computed, target)
    }
}
