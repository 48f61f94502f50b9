// Replacement for libqwing_crypto's primitives: ML-KEM-1024, ML-DSA-87, HKDF/HMAC-SHA256, AES-256-GCM and encodings, done by Bouncy Castle.
package io.sybera.qwing.stubs.crypto

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyPairGenerator
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

internal object Primitives {
    val random = SecureRandom()
    private val KEM = MLKEMParameters.ml_kem_1024
    private val DSA = MLDSAParameters.ml_dsa_87
    private const val NONCE = 12

    /** ML-KEM-1024 key pair as (public key, full secret key encoding). */
    fun kemKeyPair(): Pair<ByteArray, ByteArray> {
        val gen = MLKEMKeyPairGenerator().apply { init(MLKEMKeyGenerationParameters(random, KEM)) }
        val kp = gen.generateKeyPair()
        return (kp.public as MLKEMPublicKeyParameters).encoded to (kp.private as MLKEMPrivateKeyParameters).encoded
    }

    /** Encapsulates to [pk]; returns (ciphertext, shared secret). */
    fun encapsulate(pk: ByteArray): Pair<ByteArray, ByteArray> {
        val enc = MLKEMGenerator(random).generateEncapsulated(MLKEMPublicKeyParameters(KEM, pk))
        return enc.encapsulation to enc.secret
    }

    fun decapsulate(ct: ByteArray, sk: ByteArray): ByteArray =
        MLKEMExtractor(MLKEMPrivateKeyParameters(KEM, sk)).extractSecret(ct)

    /** ML-DSA-87 key pair as (public key, full secret key encoding); a 32-byte seed makes it deterministic. */
    fun dsaKeyPair(seed: ByteArray? = null): Pair<ByteArray, ByteArray> {
        val sk = if (seed != null) MLDSAPrivateKeyParameters(DSA, seed)
        else MLDSAKeyPairGenerator().apply { init(MLDSAKeyGenerationParameters(random, DSA)) }
            .generateKeyPair().private as MLDSAPrivateKeyParameters
        return sk.publicKey to sk.encoded
    }

    /** Pure ML-DSA-87 with an empty context. */
    fun sign(message: ByteArray, sk: ByteArray): ByteArray =
        MLDSASigner().run {
            init(true, MLDSAPrivateKeyParameters(DSA, sk))
            update(message, 0, message.size)
            generateSignature()
        }

    fun verify(message: ByteArray, sig: ByteArray, pk: ByteArray): Boolean =
        MLDSASigner().run {
            init(false, MLDSAPublicKeyParameters(DSA, pk))
            update(message, 0, message.size)
            verifySignature(sig)
        }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val d = SHA256Digest()
        parts.forEach { d.update(it, 0, it.size) }
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest()).apply { init(KeyParameter(key)) }
        parts.forEach { mac.update(it, 0, it.size) }
        return ByteArray(32).also { mac.doFinal(it, 0) }
    }

    fun hkdf(ikm: ByteArray, salt: ByteArray?, info: String, length: Int): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info.toByteArray()))
        return ByteArray(length).also { gen.generateBytes(it, 0, length) }
    }

    /** Root step: (root key, KEM shared secret) -> (new root key, new chain key). */
    fun kdfRoot(root: ByteArray, sharedSecret: ByteArray): Pair<ByteArray, ByteArray> {
        val out = hkdf(sharedSecret, root, "qwing-v5-root", 64)
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }

    /** Chain step: chain key -> (next chain key, message key). */
    fun kdfChain(chainKey: ByteArray): Pair<ByteArray, ByteArray> =
        hmac(chainKey, byteArrayOf(2)) to hmac(chainKey, byteArrayOf(1))

    /** Per-message AEAD key and nonce from a message key. */
    fun v5Keys(messageKey: ByteArray): Pair<ByteArray, ByteArray> {
        val out = hkdf(messageKey, null, "qwing-v5-message", 32 + NONCE)
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 32 + NONCE)
    }

    /** AES-256-GCM with a 128-bit tag; returns ciphertext || tag. */
    fun gcm(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray?): ByteArray {
        require(key.size == 32) { "key must be 32 bytes" }
        val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(cipher.getOutputSize(input.size))
        val n = cipher.processBytes(input, 0, input.size, out, 0)
        val total = n + cipher.doFinal(out, n)
        return if (total == out.size) out else out.copyOf(total)
    }

    /** nonce || AES-256-GCM(plaintext) under a fresh random nonce. */
    fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray?): ByteArray {
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        return nonce + gcm(true, key, nonce, plaintext, aad)
    }

    fun open(key: ByteArray, blob: ByteArray, aad: ByteArray?): ByteArray {
        require(blob.size >= NONCE + 16) { "blob too short" }
        return gcm(false, key, blob.copyOfRange(0, NONCE), blob.copyOfRange(NONCE, blob.size), aad)
    }

    fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
}

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

internal fun String.unhex(): ByteArray {
    val s = trim()
    require(s.length % 2 == 0) { "odd hex length" }
    return ByteArray(s.length / 2) { i ->
        val hi = Character.digit(s[2 * i], 16)
        val lo = Character.digit(s[2 * i + 1], 16)
        require(hi >= 0 && lo >= 0) { "invalid hex" }
        ((hi shl 4) or lo).toByte()
    }
}

internal fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)

internal fun String.unb64(): ByteArray = Base64.getDecoder().decode(trim())

internal fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((k, v) in pairs) when (v) {
        null -> add(k, null)
        is Number -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
        else -> addProperty(k, v.toString())
    }
}

/** The string under [key], or null when it is absent or JSON null. */
internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

internal fun JsonObject.int(key: String): Int = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0
