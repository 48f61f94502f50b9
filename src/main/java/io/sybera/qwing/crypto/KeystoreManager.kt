/*
 * Keeps AES-256-GCM wrapping keys in the Android Keystore under caller-chosen aliases and uses
 * them to encrypt and decrypt byte payloads, with Base64 helpers for string storage. It also
 * derives AES keys from a hex master key through an HMAC-SHA256 expansion. wrap and unwrap both go
 * through getOrCreateKeystoreKey, so the first use of an alias creates its key. After deleteAlias,
 * the next use makes a fresh key, and data wrapped under the old key no longer decrypts. Wrapped
 * output is the cipher's IV followed by ciphertext and tag.
 */
package io.sybera.qwing.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton

/**
 * TEE/StrongBox AES-256-GCM wrap/unwrap + HKDF-SHA256 key derivation.
 * Keys generated on-demand and kept in the Android Keystore.
 */
@Singleton
class KeystoreManager @Inject constructor() {

    companion object {
        private const val TAG = "KeystoreManager"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val ALIAS_IDENTITY_KEY = "qwing_identity_key_wrap"
        const val ALIAS_VAULT_MASTER = "qwing_vault_master_wrap"
        const val ALIAS_WALLET_KEY = "qwing_wallet_key_wrap"
        const val ALIAS_WALLET_MNEMONIC = "qwing_wallet_mnemonic_wrap"
        const val ALIAS_MNEMONIC = "qwing_mnemonic_wrap"
        const val HKDF_INFO_VAULT_DATA = "vault-data-encryption"
        const val HKDF_INFO_VAULT_METADATA = "vault-metadata-encryption"
        private const val GCM_IV_LENGTH = 12
        private const val GCM_TAG_BITS = 128
    }

    /**
     * Lazy, so the keystore is opened once, on first use; load(null) must run before the
     * AndroidKeyStore can be queried.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    fun getOrCreateKeystoreKey(alias: String): SecretKey {
        // An entry under this alias that is not a secret key falls through to generation under the
        // same alias.
        keyStore.getEntry(alias, null)?.let {
            if (it is KeyStore.SecretKeyEntry) return it.secretKey
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // Prefer a StrongBox-backed key; falls back to TEE if StrongBox is unavailable on this device.
        fun specBuilder() = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)

        // setIsStrongBoxBacked exists only from API 28, so below that this spec matches the
        // fallback one.
        val specStrongBox = specBuilder().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setIsStrongBoxBacked(true)
            }
        }.build()

        // Any exception from StrongBox init or generation is caught and generation is retried with
        // the plain spec; a failure in that retry propagates to the caller.
        try {
            generator.init(specStrongBox)
            return generator.generateKey()
        } catch (e: Exception) {
            // StrongBox unavailable — reinitialize the generator with a standard TEE key spec.
            Log.w(
                TAG,
                "StrongBox-backed keygen failed for $alias (${e::class.simpleName}: ${e.message}); falling back to TEE",
            )
            val specFallback = specBuilder().build()
            generator.init(specFallback)
            return generator.generateKey()
        }
    }

    fun wrap(alias: String, plaintext: ByteArray): ByteArray {
        val wrappingKey = getOrCreateKeystoreKey(alias)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey)
        // The cipher picks the IV itself during init; it is read back so it can be stored with the
        // ciphertext.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext)
        // Layout is 12-byte IV, then ciphertext with the 16-byte tag that doFinal appends; a
        // 32-byte plaintext yields 60 bytes.
        return iv + ciphertext
    }

    fun unwrap(alias: String, wrapped: ByteArray): ByteArray {
        val wrappingKey = getOrCreateKeystoreKey(alias)
        // Input shorter than GCM_IV_LENGTH makes copyOfRange throw; a wrong key or altered bytes
        // make doFinal throw when the tag check fails.
        val iv = wrapped.copyOfRange(0, GCM_IV_LENGTH)
        val ciphertext = wrapped.copyOfRange(GCM_IV_LENGTH, wrapped.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ciphertext)
    }

    fun deleteAlias(alias: String) {
        try {
            // A missing alias is a no-op; Keystore errors are logged, not rethrown.
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
        } catch (e: Exception) {
            Log.w(TAG, "deleteAlias($alias) failed: ${e.message}")
        }
    }

    fun wrapHexToBase64(alias: String, hexValue: String): String {
        // The hex text is encrypted as its UTF-8 characters, not decoded to bytes, so
        // unwrapBase64ToHex returns the same text.
        val bytes = hexValue.toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(wrap(alias, bytes), Base64.NO_WRAP)
    }

    fun unwrapBase64ToHex(alias: String, base64Value: String): String {
        val bytes = Base64.decode(base64Value, Base64.NO_WRAP)
        val hex = unwrap(alias, bytes)
        return String(hex, Charsets.UTF_8)
    }

    /** Wrap raw bytes to base64 — no UTF-8 round-trip, safe for encrypted secrets. */
    fun wrapBytesToBase64(alias: String, plainBytes: ByteArray): String {
        return Base64.encodeToString(wrap(alias, plainBytes), Base64.NO_WRAP)
    }

    /** Unwrap base64 to raw bytes — no UTF-8 round-trip. */
    fun unwrapBase64ToBytes(alias: String, base64Value: String): ByteArray {
        val bytes = Base64.decode(base64Value, Base64.NO_WRAP)
        return unwrap(alias, bytes)
    }

    /** HKDF-SHA256 expand from raw key bytes (RFC 5869) */
    fun hkdfExpand(prk: ByteArray, info: String, length: Int = 32): ByteArray {
        // The cap is 255 blocks of 32 bytes, which keeps the counter i within one byte.
        require(length in 1..(255 * 32)) { "Invalid HKDF output length" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        // Ceiling division: length 32 gives 1 block; length 40 gives 2, and the second block
        // contributes only 8 bytes.
        val n = (length + 31) / 32
        val okm = ByteArray(length)
        var t = ByteArray(0)
        var offset = 0
        for (i in 1..n) {
            mac.reset()
            // Each block is HMAC(prk, previous block + info + counter), with an empty previous
            // block for the first.
            mac.update(t)
            mac.update(info.toByteArray(Charsets.UTF_8))
            mac.update(i.toByte())
            t = mac.doFinal()
            val copyLen = minOf(32, length - offset)
            System.arraycopy(t, 0, okm, offset, copyLen)
            offset += copyLen
        }
        return okm
    }

    fun deriveKey(masterKeyHex: String, info: String): SecretKeySpec {
        // Each pair of hex digits becomes one byte, so "0aff" gives 0x0a and 0xff; a non-hex digit
        // throws NumberFormatException.
        val masterBytes = masterKeyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The master bytes are used directly as the HMAC key, with no extract step, and the
        // default 32-byte output makes an AES-256 key.
        val derived = hkdfExpand(masterBytes, info)
        // Zero the intermediate master key bytes
        masterBytes.fill(0)
        return SecretKeySpec(derived, "AES")
    }
}
