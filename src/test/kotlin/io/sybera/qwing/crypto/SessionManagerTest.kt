package io.sybera.qwing.crypto

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.stubs.keystore.AndroidKeyStoreStub
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val crypto = CryptoProvider()

    /** The v5 session JSON as MessengerRepository's ensureSession (initiator) and responder bootstrap build it. */
    private fun v5Session(myPk: String, mySkHex: String, theirRatchetPk: String?, theirIk: String, peerBinding: String) =
        JsonObject().apply {
            val now = Instant.now().toString()
            addProperty("version", 5)
            addProperty("rootKey", java.util.Base64.getEncoder().encodeToString(ByteArray(32)))
            add("myRatchetKeyPair", JsonObject().apply { addProperty("publicKey", myPk); addProperty("privateKey", mySkHex) })
            addProperty("theirRatchetPublicKey", theirRatchetPk)
            add("sendChainKey", null); addProperty("sendMessageNumber", 0)
            add("recvChainKey", null); addProperty("recvMessageNumber", 0)
            addProperty("previousSendCount", 0); add("skippedKeys", JsonObject()); addProperty("needsRatchet", true)
            addProperty("theirIdentityKey", theirIk)
            addProperty("establishedAt", now); addProperty("lastRatchetAt", now)
            addProperty("peerBinding", peerBinding)
        }.toString()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    @Test
    fun bootstrappedSessionCarriesMessagesBothWaysAndOutOfOrder() = runBlocking {
        AndroidKeyStoreStub.install()
        val sessions = SessionManager(SecurePrefs(ApplicationProvider.getApplicationContext()))
        val alice = crypto.generateMlDsaKeyPair()
        val bob = crypto.generateMlDsaKeyPair()
        val binding = crypto.computePeerBinding(alice.publicKey, bob.publicKey)
        // Bob's signed prekey as AuthRepository uploads it; Alice checks it and starts the session.
        val spk = crypto.generateMlKemKeyPair()
        assertTrue(crypto.verify(spk.publicKey, crypto.sign(spk.publicKey, bob.secretKey), bob.publicKey))
        val ratchet = crypto.generateMlKemKeyPair()
        sessions.saveSession("bob", v5Session(ratchet.publicKey, ratchet.secretKey.hex(), spk.publicKey, bob.publicKey, binding))

        suspend fun send(me: KeyPair, to: String, text: String) = sessions.withSessionLock(to) {
            val result = crypto.ratchetEncrypt(sessions.loadSession(to)!!, text, me.publicKey)
            sessions.saveSession(to, result.sessionJson)
            result.envelopeHex
        }
        suspend fun receive(me: KeyPair, from: String, theirIk: String, envelopeHex: String) = sessions.withSessionLock(from) {
            val result = crypto.ratchetDecrypt(sessions.loadSession(from)!!, envelopeHex, theirIk, me.publicKey)
            if (result.error == null) sessions.saveSession(from, result.sessionJson)
            result.plaintext
        }

        val a1 = send(alice, "bob", "a1")
        val a2 = send(alice, "bob", "a2")
        // Bob answers the bootstrap with a responder session on his signed prekey secret.
        sessions.saveSession("alice", v5Session("", spk.secretKey.hex(), null, alice.publicKey, binding))
        assertEquals("a1", receive(bob, "alice", alice.publicKey, a1))
        assertEquals("a2", receive(bob, "alice", alice.publicKey, a2))
        val b = listOf("b1", "b2", "b3").map { send(bob, "alice", it) }
        assertEquals("b1", receive(alice, "bob", bob.publicKey, b[0]))
        assertEquals("b3", receive(alice, "bob", bob.publicKey, b[2]))
        assertEquals("b2", receive(alice, "bob", bob.publicKey, b[1]))
        val a3 = send(alice, "bob", "a3")
        assertEquals("a3", receive(bob, "alice", alice.publicKey, a3))
        assertNull(receive(bob, "alice", alice.publicKey, a3))
    }
}
