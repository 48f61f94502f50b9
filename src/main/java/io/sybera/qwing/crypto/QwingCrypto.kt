/*
 * Exposes the native qwing_crypto library as one object of JNI entry points: post-quantum KEM and
 * signature keys, KDF chain steps, AEAD blobs, ratchet encryption, mnemonic derivation, migration
 * bundles and peer binding hints. Every member is external, so each call runs native code. Most
 * functions pass keys and messages as hex strings, while the Bytes variants take secret keys as
 * raw ByteArrays.
 */
package io.sybera.qwing.crypto

object QwingCrypto {
    /**
     * Runs once, on first use of the object, so the library is loaded before any external call; if
     * it can't be found, UnsatisfiedLinkError is thrown and no member can be used.
     */
    init { System.loadLibrary("qwing_crypto") }

    // ML-KEM
    external fun mlkemKeygen(): String
    /**
     * Unlike mlkemKeygen and mlkemDecapsulate, the result is nullable, so callers must handle
     * null.
     */
    external fun mlkemEncapsulate(pkHex: String): String?
    external fun mlkemDecapsulate(ctHex: String, skHex: String): String

    // Byte-native ML-KEM: secret key passed as raw bytes
    external fun mlkemKeygenBytes(): String?
    external fun mlkemDecapsulateBytes(ctHex: String, sk: ByteArray): String?

    // ML-DSA
    external fun mldsaKeygen(): String
    external fun mldsaSign(messageHex: String, skHex: String): String
    /**
     * Returns an Int status rather than a Boolean; its values are decided on the native side.
     */
    external fun mldsaVerify(messageHex: String, sigHex: String, pkHex: String): Int

    // Byte-native ML-DSA: secret key passed as raw bytes
    external fun mldsaKeygenBytes(): String?
    external fun mldsaSignBytes(messageHex: String, sk: ByteArray): String?

    // KDF chains, AEAD blobs and ratchet
    external fun kdfRootKey(rootKeyHex: String, sharedSecretHex: String): String
    external fun kdfChainKey(chainKeyHex: String): String
    /**
     * aad is optional, but AEAD only opens a blob in aeadDecryptBlob when the same key and aad are
     * passed again.
     */
    external fun aeadEncryptBlob(key: ByteArray, plaintext: ByteArray, aad: ByteArray?): String?
    external fun aeadDecryptBlob(key: ByteArray, blobB64: String, aad: ByteArray?): String?
    external fun encodeEnvelope(eh: String, eb: String, kem: String, hs: String): String
    /**
     * Session state goes in as a JSON string, and the caller supplies the current time as nowMs.
     */
    external fun ratchetEncrypt(sessionJson: String, plaintext: String, myIk: String, nowMs: Long): String?
    external fun ratchetDecrypt(sessionJson: String, envelopeHex: String, theirIk: String?, myIk: String, nowMs: Long): String?

    // Mnemonic + identity
    external fun mnemonicGenerate(): String?
    external fun mnemonicToSeed(phrase: String): ByteArray?
    external fun mnemonicDeriveAllKeys(seed64: ByteArray): ByteArray?
    external fun mnemonicDeriveKeypair(identitySeed: ByteArray): ByteArray?

    // Utilities
    external fun sha256Hex(data: ByteArray): String?
    external fun deriveV5Keys(messageKeyHex: String): String

    // Migration bundles
    external fun migrationSeal(bundleCbor: ByteArray): ByteArray
    external fun migrationOpen(payload: ByteArray): ByteArray
    external fun migrationSealFromJson(json: String): ByteArray?
    external fun migrationOpenToJson(payload: ByteArray): String?
    external fun migrationPaginate(payload: ByteArray): ByteArray?
    external fun migrationCollectorInit(): ByteArray?
    external fun migrationCollectorAdd(state: ByteArray, frame: ByteArray): ByteArray?

    // Recipient-key-sealed migration bundles (V2)
    external fun migrationSealFromJsonV2(json: String, recipientPk: ByteArray): ByteArray?
    external fun migrationOpenToJsonV2(payload: ByteArray, recipientSk: ByteArray): String?

    // Peer binding + sender hint
    external fun computePeerBinding(ikA: String, ikB: String): String?
    external fun computeSenderHint(peerBinding: String, senderIk: String): String?
    external fun verifySenderHint(hint: String, peerBinding: String, senderIk: String): Int

    // Frees a string allocated by the native library
    external fun freeString(ptr: Long)
}
