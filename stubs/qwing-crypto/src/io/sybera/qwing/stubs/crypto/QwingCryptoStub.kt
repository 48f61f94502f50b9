// Replacement for the native core of libqwing_crypto: jni/qwing_crypto.c hands each QwingCrypto external fun to the function of the same name here.
package io.sybera.qwing.stubs.crypto

import com.google.gson.JsonParser
import java.security.MessageDigest
import org.web3j.crypto.MnemonicUtils

/**
 * Failure is a null result (a status 0 for the Int functions, an empty array or string where the
 * callers read emptiness as an invalid input).
 */
object QwingCryptoStub {
    private inline fun <T> guard(block: () -> T): T? = try { block() } catch (_: Exception) { null }

    // ---- ML-KEM: public keys, ciphertexts and shared secrets as hex; "Bytes" secret keys as raw bytes.

    @JvmStatic fun mlkemKeygen(): String? = guard {
        val (pk, sk) = Primitives.kemKeyPair()
        jsonOf("pk" to pk.hex(), "sk" to sk.hex()).toString()
    }

    @JvmStatic fun mlkemKeygenBytes(): String? = guard {
        val (pk, sk) = Primitives.kemKeyPair()
        jsonOf("pk" to pk.hex(), "sk" to sk.b64()).toString()
    }

    @JvmStatic fun mlkemEncapsulate(pkHex: String): String? = guard {
        val (ct, ss) = Primitives.encapsulate(pkHex.unhex())
        jsonOf("ct" to ct.hex(), "ss" to ss.hex()).toString()
    }

    @JvmStatic fun mlkemDecapsulate(ctHex: String, skHex: String): String? =
        guard { Primitives.decapsulate(ctHex.unhex(), skHex.unhex()).hex() }

    @JvmStatic fun mlkemDecapsulateBytes(ctHex: String, sk: ByteArray): String? =
        guard { Primitives.decapsulate(ctHex.unhex(), sk).hex() }

    // ---- ML-DSA-87: the message is hex-decoded before signing; signatures and public keys are hex.

    @JvmStatic fun mldsaKeygen(): String? = guard {
        val (pk, sk) = Primitives.dsaKeyPair()
        jsonOf("pk" to pk.hex(), "sk" to sk.hex()).toString()
    }

    @JvmStatic fun mldsaKeygenBytes(): String? = guard {
        val (pk, sk) = Primitives.dsaKeyPair()
        jsonOf("pk" to pk.hex(), "sk" to sk.b64()).toString()
    }

    @JvmStatic fun mldsaSign(messageHex: String, skHex: String): String? =
        guard { Primitives.sign(messageHex.unhex(), skHex.unhex()).hex() }

    @JvmStatic fun mldsaSignBytes(messageHex: String, sk: ByteArray): String? =
        guard { Primitives.sign(messageHex.unhex(), sk).hex() }

    /** 1 = valid signature, 0 = invalid or unreadable input. */
    @JvmStatic fun mldsaVerify(messageHex: String, sigHex: String, pkHex: String): Int =
        guard { if (Primitives.verify(messageHex.unhex(), sigHex.unhex(), pkHex.unhex())) 1 else 0 } ?: 0

    // ---- KDF chains, AEAD blobs, envelopes and the ratchet

    /** JSON {"rootKey", "chainKey"} (hex). */
    @JvmStatic fun kdfRootKey(rootKeyHex: String, sharedSecretHex: String): String? = guard {
        val (root, chain) = Primitives.kdfRoot(rootKeyHex.unhex(), sharedSecretHex.unhex())
        jsonOf("rootKey" to root.hex(), "chainKey" to chain.hex()).toString()
    }

    /** JSON {"chainKey", "messageKey"} (hex). */
    @JvmStatic fun kdfChainKey(chainKeyHex: String): String? = guard {
        val (chain, message) = Primitives.kdfChain(chainKeyHex.unhex())
        jsonOf("chainKey" to chain.hex(), "messageKey" to message.hex()).toString()
    }

    /** JSON {"key", "nonce"} (hex): the AES-256-GCM key and nonce of one ratchet message. */
    @JvmStatic fun deriveV5Keys(messageKeyHex: String): String? = guard {
        val (key, nonce) = Primitives.v5Keys(messageKeyHex.unhex())
        jsonOf("key" to key.hex(), "nonce" to nonce.hex()).toString()
    }

    /** base64(nonce || AES-256-GCM ciphertext || tag) under a 32-byte key. */
    @JvmStatic fun aeadEncryptBlob(key: ByteArray, plaintext: ByteArray, aad: ByteArray?): String? =
        guard { Primitives.seal(key, plaintext, aad).b64() }

    /** base64 of the plaintext, or null when the key, associated data or blob do not match. */
    @JvmStatic fun aeadDecryptBlob(key: ByteArray, blobB64: String, aad: ByteArray?): String? =
        guard { Primitives.open(key, blobB64.unb64(), aad).b64() }

    /** Hex of the UTF-8 JSON envelope; empty kem / hs are left out. */
    @JvmStatic fun encodeEnvelope(eh: String, eb: String, kem: String, hs: String): String? = guard {
        val env = jsonOf("eh" to eh, "eb" to eb)
        if (kem.isNotEmpty()) env.addProperty("kem", kem)
        if (hs.isNotEmpty()) env.addProperty("hs", hs)
        env.toString().toByteArray(Charsets.UTF_8).hex()
    }

    @JvmStatic fun ratchetEncrypt(sessionJson: String, plaintext: String, myIk: String, nowMs: Long): String? =
        guard { KemRatchet.encrypt(sessionJson, plaintext, myIk, nowMs) }

    @JvmStatic fun ratchetDecrypt(sessionJson: String, envelopeHex: String, theirIk: String?, myIk: String, nowMs: Long): String? =
        guard { KemRatchet.decrypt(sessionJson, envelopeHex, theirIk, myIk, nowMs) }

    // ---- BIP-39 mnemonic and identity

    /** 24 English BIP-39 words (256 bits of entropy), single spaces between them. */
    @JvmStatic fun mnemonicGenerate(): String? = guard { MnemonicUtils.generateMnemonic(Primitives.randomBytes(32)) }

    /** The 64-byte BIP-39 seed (empty passphrase); empty when the phrase fails the wordlist or checksum. */
    @JvmStatic fun mnemonicToSeed(phrase: String): ByteArray? = guard {
        if (MnemonicUtils.validateMnemonic(phrase)) MnemonicUtils.generateSeed(phrase, "") else ByteArray(0)
    }

    /** identitySeed || vaultMasterKey || walletSeed, 32 bytes each, HKDF-SHA256 of the seed. */
    @JvmStatic fun mnemonicDeriveAllKeys(seed64: ByteArray): ByteArray? = guard {
        require(seed64.isNotEmpty())
        listOf("qwing-identity-seed-v1", "qwing-vault-master-key-v1", "qwing-wallet-seed-v1")
            .fold(ByteArray(0)) { acc, info -> acc + Primitives.hkdf(seed64, null, info, 32) }
    }

    /** [u32 BE public key length][ML-DSA-87 public key][secret key], deterministic from the 32-byte seed. */
    @JvmStatic fun mnemonicDeriveKeypair(identitySeed: ByteArray): ByteArray? = guard {
        require(identitySeed.size == 32)
        val (pk, sk) = Primitives.dsaKeyPair(identitySeed)
        u32(pk.size) + pk + sk
    }

    // ---- Utilities

    @JvmStatic fun sha256Hex(data: ByteArray): String? = guard { Primitives.sha256(data).hex() }

    // ---- Migration bundles (see Migration)

    @JvmStatic fun migrationSeal(bundleCbor: ByteArray): ByteArray? = guard { Migration.seal(bundleCbor) }

    @JvmStatic fun migrationOpen(payload: ByteArray): ByteArray? = guard { Migration.open(payload) } ?: ByteArray(0)

    /** Seals a bundle JSON object; an empty array when the text is not one. */
    @JvmStatic fun migrationSealFromJson(json: String): ByteArray? =
        guard { JsonParser.parseString(json).asJsonObject; Migration.seal(json.toByteArray(Charsets.UTF_8)) } ?: ByteArray(0)

    @JvmStatic fun migrationOpenToJson(payload: ByteArray): String? =
        guard { String(Migration.open(payload), Charsets.UTF_8) } ?: ""

    @JvmStatic fun migrationSealFromJsonV2(json: String, recipientPk: ByteArray): ByteArray? = guard {
        JsonParser.parseString(json).asJsonObject
        Migration.sealTo(json.toByteArray(Charsets.UTF_8), recipientPk)
    } ?: ByteArray(0)

    @JvmStatic fun migrationOpenToJsonV2(payload: ByteArray, recipientSk: ByteArray): String? =
        guard { String(Migration.openWith(payload, recipientSk), Charsets.UTF_8) } ?: ""

    @JvmStatic fun migrationPaginate(payload: ByteArray): ByteArray? = guard { Migration.paginate(payload) }

    @JvmStatic fun migrationCollectorInit(): ByteArray? = Migration.collectorInit()

    @JvmStatic fun migrationCollectorAdd(state: ByteArray, frame: ByteArray): ByteArray? =
        guard { Migration.collectorAdd(state, frame) } ?: byteArrayOf(0)

    // ---- Peer binding and sender hints

    /** hex SHA-256 over both identity keys in sorted order, so either party computes the same value. */
    @JvmStatic fun computePeerBinding(ikA: String, ikB: String): String? = guard {
        require(ikA.isNotEmpty() && ikB.isNotEmpty())
        val (lo, hi) = listOf(ikA.lowercase(), ikB.lowercase()).sorted()
        Primitives.sha256("qwing-peer-binding-v1".toByteArray(), lo.toByteArray(), byteArrayOf(0), hi.toByteArray()).hex()
    }

    /** hex(nonce16 || first 16 bytes of HMAC(binding, nonce || sender key)); a fresh nonce keeps hints unlinkable. */
    @JvmStatic fun computeSenderHint(peerBinding: String, senderIk: String): String? =
        guard { hint(peerBinding, senderIk, Primitives.randomBytes(16)) }

    /** 1 = the hint was made from this binding and sender key, 0 = not. */
    @JvmStatic fun verifySenderHint(hint: String, peerBinding: String, senderIk: String): Int = guard {
        val nonce = hint.unhex().copyOfRange(0, 16)
        if (MessageDigest.isEqual(hint(peerBinding, senderIk, nonce).unhex(), hint.unhex())) 1 else 0
    } ?: 0

    private fun hint(peerBinding: String, senderIk: String, nonce: ByteArray): String {
        val tag = Primitives.hmac(peerBinding.unhex(), "qwing-sender-hint-v1".toByteArray(), nonce, senderIk.lowercase().toByteArray())
        return (nonce + tag.copyOfRange(0, 16)).hex()
    }

    internal fun u32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
}
