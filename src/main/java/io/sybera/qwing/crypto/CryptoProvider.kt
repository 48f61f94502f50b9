package io.sybera.qwing.crypto

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Every method turns a null from QwingCrypto into CryptoException. The exceptions are verify,
 * verifySenderHint and decryptProfileBlob, which report failure as false or null.
 */
@Singleton
class CryptoProvider @Inject constructor() {

    private val gson = Gson()

    /** SHA-256 of the given bytes. Throws [CryptoException] on failure. */
    fun sha256(data: ByteArray): String =
        QwingCrypto.sha256Hex(data) ?: throw CryptoException("SHA-256 failed")

    /** Convenience — SHA-256 of a UTF-8 string. */
    fun sha256(text: String): String = sha256(text.toByteArray(Charsets.UTF_8))

    // =========================================================================
    // Peer binding and sender hints
    // =========================================================================

    /**
     * Compute the [peerBinding] from both parties' identity keys.
     */
    fun computePeerBinding(ikA: String, ikB: String): String =
        QwingCrypto.computePeerBinding(ikA, ikB)
            ?: throw CryptoException("Peer binding failed")

    /**
     * Compute a [senderHint] tag for an outbound message.
     *
     * @param peerBinding   Result of [computePeerBinding] for the target contact.
     * @param senderIk      The sender's identity key.
     */
    fun computeSenderHint(peerBinding: String, senderIk: String): String =
        QwingCrypto.computeSenderHint(peerBinding, senderIk)
            ?: throw CryptoException("Sender hint failed")

    /**
     * Check whether [hint] matches [peerBinding] and [senderIk].
     * Returns true if the hint verifies.
     *
     * @param hint          senderHint tag from the incoming message.
     * @param peerBinding   Result of [computePeerBinding].
     * @param senderIk      The sender's identity key.
     */
    fun verifySenderHint(hint: String, peerBinding: String, senderIk: String): Boolean =
        QwingCrypto.verifySenderHint(hint, peerBinding, senderIk) == 1

    // =========================================================================
    // ML-DSA — signing
    // =========================================================================

    fun generateMlDsaKeyPair(): KeyPair {
        // Keygen JSON carries "sk" as base64 and "pk" as a string. Both are read by
        // parseKeyPairBytes.
        val json = QwingCrypto.mldsaKeygenBytes() ?: throw CryptoException("ML-DSA keygen failed")
        return parseKeyPairBytes(json)
    }

    /**
     * The secret key is passed as raw bytes and is not cleared here. Zeroing it remains with the
     * caller holding the KeyPair.
     */
    fun sign(messageHex: String, secretKey: ByteArray): String =
        QwingCrypto.mldsaSignBytes(messageHex, secretKey) ?: throw CryptoException("Sign failed")

    /**
     * Any status other than 1 counts as not verified, so an internal error reads the same as a bad
     * signature.
     */
    fun verify(messageHex: String, signatureHex: String, publicKeyHex: String): Boolean =
        QwingCrypto.mldsaVerify(messageHex, signatureHex, publicKeyHex) == 1

    // =========================================================================
    // ML-KEM — key encapsulation
    // =========================================================================

    fun generateMlKemKeyPair(): KeyPair {
        val json = QwingCrypto.mlkemKeygenBytes() ?: throw CryptoException("ML-KEM keygen failed")
        return parseKeyPairBytes(json)
    }

    fun encapsulate(publicKeyHex: String): EncapsResult {
        val json = QwingCrypto.mlkemEncapsulate(publicKeyHex) ?: throw CryptoException("Encapsulate failed")
        // "ct" and "ss" must both be present. A missing field throws a NullPointerException rather
        // than CryptoException.
        val obj = JsonParser.parseString(json).asJsonObject
        return EncapsResult(
            ciphertext = obj["ct"].asString,
            sharedSecret = obj["ss"].asString
        )
    }

    fun decapsulate(ciphertextHex: String, secretKey: ByteArray): String =
        QwingCrypto.mlkemDecapsulateBytes(ciphertextHex, secretKey) ?: throw CryptoException("Decapsulate failed")

    // =========================================================================
    // Profile blobs
    //
    // [blobB64] is a base64-encoded string.
    // [plaintext] is a raw byte array.
    // =========================================================================

    /**
     * Encrypt [plaintext] bytes with [key] (no associated data).
     * Returns a base64-encoded blob.
     */
    fun encryptProfileBlob(plaintext: ByteArray, key: ByteArray): String =
        QwingCrypto.aeadEncryptBlob(key, plaintext, null)
            ?: throw CryptoException("Profile encrypt failed")

    /**
     * Decrypt a base64-encoded blob.
     * Returns the raw plaintext bytes, or null if decryption or decoding fails.
     */
    fun decryptProfileBlob(blobB64: String, key: ByteArray): ByteArray? {
        // A wrong key, tampering and bad base64 all return null, so callers cannot tell them
        // apart.
        val b64 = QwingCrypto.aeadDecryptBlob(key, blobB64, null) ?: return null
        return try { Base64.decode(b64, Base64.NO_PADDING or Base64.NO_WRAP) } catch (_: IllegalArgumentException) { null }
    }

    // =========================================================================
    // Double Ratchet
    // =========================================================================

    /**
     * Encrypt [plaintext] using the Double Ratchet.
     *
     * @param sessionJson   Current ratchet session JSON.
     * @param plaintext     The user message as plain text.
     * @param myIdentityKey Our identity key.
     */
    fun ratchetEncrypt(
        sessionJson: String,
        plaintext: String,
        myIdentityKey: String
    ): RatchetEncryptResult {
        // Wall-clock milliseconds at call time are passed with the session, so results depend on
        // the device clock.
        val timestamp = System.currentTimeMillis()
        val resultJson = QwingCrypto.ratchetEncrypt(sessionJson, plaintext, myIdentityKey, timestamp)
            ?: throw CryptoException("Ratchet encrypt failed")
        val obj = JsonParser.parseString(resultJson).asJsonObject
        // The envelope and session are required. kemCiphertext stays null when the response
        // carries neither spelling.
        return RatchetEncryptResult(
            envelopeHex = obj.getStringCompat("envelopeHex", "envelope_hex")
                ?: throw CryptoException("Ratchet encrypt response missing envelope"),
            sessionJson = obj.getStringCompat("updatedSessionJson", "session_json")
                ?: throw CryptoException("Ratchet encrypt response missing session"),
            kemCiphertext = obj.getStringCompat("kemCiphertext", "kem_ciphertext")
        )
    }

    /**
     * Decrypt a [envelopeHex] using the Double Ratchet.
     *
     * @param sessionJson    Current ratchet session JSON.
     * @param envelopeHex    Full envelope as hex.
     * @param theirIdentityKey  Their identity key, if known.
     * @param myIdentityKey  Our identity key.
     */
    fun ratchetDecrypt(
        sessionJson: String,
        envelopeHex: String,
        theirIdentityKey: String?,
        myIdentityKey: String
    ): RatchetDecryptResult {
        val timestamp = System.currentTimeMillis()
        val resultJson = QwingCrypto.ratchetDecrypt(sessionJson, envelopeHex, theirIdentityKey, myIdentityKey, timestamp)
            ?: throw CryptoException("Ratchet decrypt failed")
        val obj = JsonParser.parseString(resultJson).asJsonObject
        // A response with an "error" field still returns normally. Only a null result or a missing
        // session throws. isDecoy is false when absent.
        return RatchetDecryptResult(
            plaintext = obj.getStringCompat("plaintext"),
            sessionJson = obj.getStringCompat("updatedSessionJson", "session_json")
                ?: throw CryptoException("Ratchet decrypt response missing session"),
            isDecoy = obj.getBooleanCompat("isDecoy", "is_decoy") ?: false,
            error = obj.getStringCompat("error")
        )
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    /** Parse keygen JSON into a [KeyPair]: "sk" is base64 and decoded to raw
     * bytes so it can be zeroed; "pk" is kept as a string. */
    private fun parseKeyPairBytes(json: String): KeyPair {
        val obj = JsonParser.parseString(json).asJsonObject
        // Only sk is decoded to bytes so it can be zeroed. The base64 String it came from cannot
        // be wiped.
        val sk = Base64.decode(obj["sk"].asString, Base64.NO_PADDING or Base64.NO_WRAP)
        val pk = obj["pk"].asString
        return KeyPair(pk, sk)
    }
}
