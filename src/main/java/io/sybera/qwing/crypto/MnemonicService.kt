package io.sybera.qwing.crypto

import javax.inject.Inject
import javax.inject.Singleton

/**
 * BIP-39 mnemonic generation and key derivation via Rust FFI.
 */
@Singleton
class MnemonicService @Inject constructor() {

    /**
     * Generate a BIP-39 mnemonic and split it into words.
     *
     * Throws if the Rust FFI is unavailable or returns an empty string.
     */
    fun generate(): List<String> {
        val mnemonic = QwingCrypto.mnemonicGenerate()
            ?: error("mnemonic generation failed (FFI returned null)")
        require(mnemonic.isNotEmpty()) { "mnemonic generation returned empty string" }
        // Words are split on single spaces, so the backend must separate words with exactly one
        // space.
        return mnemonic.split(' ')
    }

    /**
     * Derive 64-byte BIP-39 seed from mnemonic phrase via Rust FFI.
     *
     * Requires exactly 24 words; the phrase itself is validated by the backend.
     */
    fun toSeed(words: List<String>): ByteArray {
        // Only 24-word phrases are accepted; 12- or 18-word phrases fail here before reaching the
        // backend.
        require(words.size == 24) { "expected 24 words, got ${words.size}" }
        val phrase = words.joinToString(" ").trim().lowercase()
        val seed = QwingCrypto.mnemonicToSeed(phrase)
            ?: error("seed derivation failed (FFI returned null)")
        // Anything other than a 64-byte seed means the backend rejected the phrase
        // (checksum / wordlist mismatch).
        require(seed.size == 64) {
            "invalid phrase (checksum / wordlist failed)"
        }
        return seed
    }

    /** Derive 3 independent keys via HKDF-SHA256 from 64-byte seed */
    fun deriveAllKeys(seed64: ByteArray): DerivedKeys {
        require(seed64.size == 64) { "seed must be 64 bytes" }
        val result = QwingCrypto.mnemonicDeriveAllKeys(seed64)
            ?: error("HKDF derivation failed (FFI returned null)")
        // The 96 bytes are three 32-byte keys in fixed order: identity, vault master, wallet.
        require(result.size == 96) { "expected 96 bytes (3x32), got ${result.size}" }
        return DerivedKeys(
            identitySeed = result.copyOfRange(0, 32),
            vaultMasterKey = result.copyOfRange(32, 64),
            walletSeed = result.copyOfRange(64, 96),
        )
    }

    /** Derive ML-DSA-87 keypair from 32-byte identity seed via Rust FFI */
    fun deriveDilithiumKeypair(identitySeed: ByteArray): DilithiumKeypair {
        require(identitySeed.size == 32) { "identity seed must be 32 bytes" }
        val result = QwingCrypto.mnemonicDeriveKeypair(identitySeed)
            ?: error("ML-DSA-87 keypair derivation failed (FFI returned null)")
        // At least the 4-byte length header must be present before it is read.
        require(result.size > 4) { "keypair derivation returned empty" }
        // Big-endian length prefix. The layout is [pkLen][pk][sk], totalling 4 + 2592 + 4896 =
        // 7492 bytes.
        val pkLen = ((result[0].toInt() and 0xFF) shl 24) or
            ((result[1].toInt() and 0xFF) shl 16) or
            ((result[2].toInt() and 0xFF) shl 8) or
            (result[3].toInt() and 0xFF)
        require(pkLen == 2592 && result.size == 4 + 2592 + 4896) {
            "unexpected keypair layout (pk_len=$pkLen, total=${result.size})"
        }
        return DilithiumKeypair(
            publicKey = result.copyOfRange(4, 4 + pkLen),
            secretKey = result.copyOfRange(4 + pkLen, result.size),
        )
    }

    data class DerivedKeys(
        val identitySeed: ByteArray,
        val vaultMasterKey: ByteArray,
        val walletSeed: ByteArray,
    )

    data class DilithiumKeypair(
        val publicKey: ByteArray,   // 2592 bytes
        val secretKey: ByteArray,   // 4896 bytes
    )
}
