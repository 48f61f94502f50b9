package io.sybera.qwing.crypto

import android.util.Base64

/**
 * PIN/mnemonic KeySeal: wraps a data key (HK) under a wrapping key (WPK)
 * derived from either a PIN or a 12-word phrase.
 *
 *   - PIN wrap: WPK = hex-decoded PinHasher.hash(pin, saltHex) with the
 *     "pbkdf2$" prefix stripped.
 *   - 12-word wrap: WPK = sha256(mnemonicToSeed(phrase) ‖ "qwing-keyseal-v1").
 *   - envelope = aeadEncryptBlob(WPK, HK, AAD).
 */
object CredentialWrap {
    /**
     * Only the text before the hex digest is removed; a hash that lacks the prefix passes through
     * unchanged and is then checked as hex.
     */
    private const val PBKDF2_PREFIX = "pbkdf2$"
    private const val MNEMONIC_DOMAIN = "qwing-keyseal-v1"
    private val AAD = "qwing-data-key-envelope-v1".toByteArray()

    class WrapException(message: String) : RuntimeException(message)

    private fun keyFromPin(pin: String, saltHex: String): ByteArray {
        val pbkdf2Hex = PinHasher.hash(pin, saltHex).removePrefix(PBKDF2_PREFIX)
        // Anything other than exactly 32 bytes (64 hex digits) is rejected, so a different hash
        // format fails here rather than yielding a short key.
        return hexToBytes(pbkdf2Hex).takeIf { it.size == 32 }
            ?: throw WrapException("bad pin key material")
    }

    private fun keyFromMnemonic(phrase: String): ByteArray {
        val seed = QwingCrypto.mnemonicToSeed(phrase) ?: throw WrapException("mnemonicToSeed failed")
        // The key material is the seed bytes followed by the UTF-8 domain tag. The tag keeps this
        // key distinct from other digests of the same seed.
        val material = seed + MNEMONIC_DOMAIN.toByteArray()
        val skHex = QwingCrypto.sha256Hex(material)
            ?: throw WrapException("sha256 failed")
        // These buffers are cleared once the digest is computed, so only the 32-byte key leaves
        // this function.
        seed.fill(0)
        material.fill(0)
        return hexToBytes(skHex).takeIf { it.size == 32 }
            ?: throw WrapException("bad mnemonic key material")
    }

    // ---- PIN wrap ----------------------------------------------------------

    fun sealWithPin(dataKey: ByteArray, pin: String, saltHex: String): String {
        val wpk = keyFromPin(pin, saltHex)
        // The finally block wipes the wrapping key whether encryption returns or throws.
        try {
            return QwingCrypto.aeadEncryptBlob(wpk, dataKey, AAD) ?: throw WrapException("seal failed")
        } finally {
            wpk.fill(0)
        }
    }

    /** Returns the data key, or throws if the PIN is wrong / envelope tampered. */
    fun openWithPin(envelopeB64: String, pin: String, saltHex: String): ByteArray {
        val wpk = keyFromPin(pin, saltHex)
        try {
            val b64 = QwingCrypto.aeadDecryptBlob(wpk, envelopeB64, AAD)
                ?: throw WrapException("open failed (wrong PIN or tampered envelope)")
            // The decrypted blob arrives as base64 text. Malformed base64 throws
            // IllegalArgumentException here, not WrapException.
            return Base64.decode(b64, Base64.NO_PADDING or Base64.NO_WRAP)
        } finally {
            wpk.fill(0)
        }
    }

    // ---- 12-word wrap ------------------------------------------------------

    fun sealWithMnemonic(dataKey: ByteArray, phrase: String): String {
        val wpk = keyFromMnemonic(phrase)
        try {
            return QwingCrypto.aeadEncryptBlob(wpk, dataKey, AAD) ?: throw WrapException("seal failed")
        } finally {
            wpk.fill(0)
        }
    }

    /** Recover the data key from the phrase, or throw if it is wrong / envelope tampered. */
    fun openWithMnemonic(envelopeB64: String, phrase: String): ByteArray {
        val wpk = keyFromMnemonic(phrase)
        try {
            val b64 = QwingCrypto.aeadDecryptBlob(wpk, envelopeB64, AAD)
                ?: throw WrapException("open failed (wrong phrase or tampered envelope)")
            return Base64.decode(b64, Base64.NO_PADDING or Base64.NO_WRAP)
        } finally {
            wpk.fill(0)
        }
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Two hex digits make one byte, so an odd length cannot be paired. For example, "0a1f"
        // gives [0x0a, 0x1f].
        if (hex.length % 2 != 0) throw WrapException("odd hex length")
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) throw WrapException("invalid hex")
            // For example, hi=0xA and lo=0x3 give 0xA3, which toByte stores as -93.
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }
}
