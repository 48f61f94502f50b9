// Replacement for libqwing_crypto's v5 ratchet: a KEM ratchet over the session JSON that MessengerRepository builds.
package io.sybera.qwing.stubs.crypto

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant

/**
 * Each sending chain is opened by encapsulating to the peer's current ML-KEM ratchet key; the root
 * key and the shared secret give the new root and chain keys (HKDF), the chain gives one key per
 * message (HMAC). Every message names its chain by the opening ciphertext (header "ct", or the
 * envelope's "kem" while the sender has heard nothing back) and carries the sender's current
 * ratchet public key ("pk"), which the receiver encapsulates to when it next sends. Receiving a
 * new chain replaces our own ratchet key pair. Keys of messages passed over are kept in
 * skippedKeys, so messages may arrive out of order.
 *
 * Envelope: hex of UTF-8 JSON {"eh": header JSON, "eb": base64 AES-GCM body, "kem"?, "hs"?};
 * the body is JSON {"m": plaintext, "ik"?: sender identity key (bootstrap messages only)},
 * sealed under the message key with the header as associated data. An envelope {"decoy": true}
 * is reported as a decoy and changes nothing.
 */
internal object KemRatchet {
    private const val MAX_SKIP = 1000

    fun encrypt(sessionJson: String, plaintext: String, myIk: String, nowMs: Long): String {
        val s = JsonParser.parseString(sessionJson).asJsonObject
        if (s.get("needsRatchet")?.asBoolean == true || s.str("sendChainKey") == null) {
            val theirPk = s.str("theirRatchetPublicKey")?.takeIf { it.isNotEmpty() }
                ?: error("no ratchet public key for the peer")
            val (ct, ss) = Primitives.encapsulate(theirPk.unhex())
            val (root, chain) = Primitives.kdfRoot(s.str("rootKey")!!.unb64(), ss)
            s.addProperty("rootKey", root.b64())
            s.addProperty("sendChainKey", chain.b64())
            s.addProperty("previousSendCount", s.int("sendMessageNumber"))
            s.addProperty("sendMessageNumber", 0)
            s.addProperty("sendChainCiphertext", ct.hex())
            s.addProperty("needsRatchet", false)
            s.addProperty("lastRatchetAt", Instant.ofEpochMilli(nowMs).toString())
        }
        // Until the peer has answered, the chain's ciphertext is the bootstrap for its signed prekey.
        val bootstrap = s.str("recvChainKey") == null
        val chainCt = s.str("sendChainCiphertext")!!
        val n = s.int("sendMessageNumber")
        val (nextChain, messageKey) = Primitives.kdfChain(s.str("sendChainKey")!!.unb64())
        val header = jsonOf(
            "n" to n,
            "pn" to s.int("previousSendCount"),
            "pk" to s.getAsJsonObject("myRatchetKeyPair").str("publicKey"),
        )
        if (!bootstrap) header.addProperty("ct", chainCt)
        val body = jsonOf("m" to plaintext)
        if (bootstrap) body.addProperty("ik", myIk)
        val eh = header.toString()
        val eb = sealBody(messageKey, body.toString(), eh).b64()
        val hs = s.str("peerBinding")?.let { QwingCryptoStub.computeSenderHint(it, myIk) } ?: ""
        s.addProperty("sendChainKey", nextChain.b64())
        s.addProperty("sendMessageNumber", n + 1)
        return jsonOf(
            "envelopeHex" to QwingCryptoStub.encodeEnvelope(eh, eb, if (bootstrap) chainCt else "", hs),
            "updatedSessionJson" to s.toString(),
            "kemCiphertext" to if (bootstrap) chainCt else null,
        ).toString()
    }

    fun decrypt(sessionJson: String, envelopeHex: String, theirIk: String?, myIk: String, nowMs: Long): String {
        fun result(plaintext: String?, session: String, decoy: Boolean = false, error: String? = null) =
            jsonOf("plaintext" to plaintext, "updatedSessionJson" to session, "isDecoy" to decoy, "error" to error).toString()

        return try {
            val env = JsonParser.parseString(String(envelopeHex.unhex(), Charsets.UTF_8)).asJsonObject
            if (env.get("decoy")?.asBoolean == true) return result(null, sessionJson, decoy = true)
            val s = JsonParser.parseString(sessionJson).asJsonObject
            val eh = env.str("eh") ?: error("envelope without header")
            val header = JsonParser.parseString(eh).asJsonObject
            val chainCt = env.str("kem")?.takeIf { it.isNotEmpty() } ?: header.str("ct")
                ?: error("malformed envelope: no chain ciphertext")
            val chainId = Primitives.sha256(chainCt.unhex()).hex().take(16)
            val n = header.int("n")
            val skipped = s.getAsJsonObject("skippedKeys") ?: JsonObject().also { s.add("skippedKeys", it) }
            val hadRecvChain = s.str("recvChainKey") != null
            var newChain = false
            val messageKey = when {
                skipped.has("$chainId:$n") -> skipped.remove("$chainId:$n").asString.unb64()
                chainId == s.str("recvChainId") -> {
                    if (n < s.int("recvMessageNumber")) error("message key already used")
                    advance(s, skipped, chainId, n)
                }
                else -> {
                    // A new chain from the peer: close the current one up to its length, then open
                    // the new one with our current ratchet secret.
                    if (hadRecvChain) skipUntil(s, skipped, s.str("recvChainId")!!, header.int("pn"))
                    val sk = s.getAsJsonObject("myRatchetKeyPair").str("privateKey")!!.unhex()
                    val (root, chain) = Primitives.kdfRoot(s.str("rootKey")!!.unb64(), Primitives.decapsulate(chainCt.unhex(), sk))
                    s.addProperty("rootKey", root.b64())
                    s.addProperty("recvChainKey", chain.b64())
                    s.addProperty("recvMessageNumber", 0)
                    s.addProperty("recvChainId", chainId)
                    newChain = true
                    advance(s, skipped, chainId, n)
                }
            }
            val body = try {
                JsonParser.parseString(openBody(messageKey, env.str("eb")!!.unb64(), eh)).asJsonObject
            } catch (e: Exception) {
                error(if (newChain && !hadRecvChain) "no receiving chain for this message" else "message authentication failed")
            }
            val senderIk = body.str("ik")
            val knownIk = s.str("theirIdentityKey") ?: theirIk?.takeIf { it.isNotEmpty() }
            if (senderIk != null && knownIk != null && !senderIk.equals(knownIk, ignoreCase = true)) {
                error("sender identity key mismatch")
            }
            (knownIk ?: senderIk)?.let { ik ->
                if (s.str("theirIdentityKey") == null) s.addProperty("theirIdentityKey", ik)
                if (s.str("peerBinding") == null) s.addProperty("peerBinding", QwingCryptoStub.computePeerBinding(ik, myIk))
            }
            if (newChain) {
                s.addProperty("theirRatchetPublicKey", header.str("pk") ?: error("header without ratchet key"))
                val (pk, sk) = Primitives.kemKeyPair()
                s.add("myRatchetKeyPair", jsonOf("publicKey" to pk.hex(), "privateKey" to sk.hex()))
                s.addProperty("needsRatchet", true)
                s.addProperty("lastRatchetAt", Instant.ofEpochMilli(nowMs).toString())
            }
            result(body.str("m"), s.toString())
        } catch (e: Exception) {
            result(null, sessionJson, error = e.message ?: e.javaClass.simpleName)
        }
    }

    /** Keeps the keys of messages [recvMessageNumber, until) of the current chain as skipped. */
    private fun skipUntil(s: JsonObject, skipped: JsonObject, chainId: String, until: Int) {
        var i = s.int("recvMessageNumber")
        if (until - i > MAX_SKIP) error("too many skipped messages")
        var chain = s.str("recvChainKey")!!.unb64()
        while (i < until) {
            val (next, mk) = Primitives.kdfChain(chain)
            skipped.addProperty("$chainId:$i", mk.b64())
            chain = next
            i++
        }
        s.addProperty("recvChainKey", chain.b64())
        s.addProperty("recvMessageNumber", i)
        // The oldest skipped keys go first once too many are held.
        while (skipped.size() > MAX_SKIP) skipped.remove(skipped.keySet().first())
    }

    /** Skips up to message [n] of the current chain and returns its key. */
    private fun advance(s: JsonObject, skipped: JsonObject, chainId: String, n: Int): ByteArray {
        skipUntil(s, skipped, chainId, n)
        val (next, mk) = Primitives.kdfChain(s.str("recvChainKey")!!.unb64())
        s.addProperty("recvChainKey", next.b64())
        s.addProperty("recvMessageNumber", n + 1)
        return mk
    }

    private fun sealBody(messageKey: ByteArray, body: String, eh: String): ByteArray {
        val (key, nonce) = Primitives.v5Keys(messageKey)
        return Primitives.gcm(true, key, nonce, body.toByteArray(), eh.toByteArray())
    }

    private fun openBody(messageKey: ByteArray, eb: ByteArray, eh: String): String {
        val (key, nonce) = Primitives.v5Keys(messageKey)
        return String(Primitives.gcm(false, key, nonce, eb, eh.toByteArray()), Charsets.UTF_8)
    }
}
