package io.sybera.qwing.p2p

import io.sybera.qwing.Account
import io.sybera.qwing.stubs.keystore.AndroidKeyStoreStub
import io.sybera.qwing.stubs.server.QwingServerStub
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class P2PMessagingManagerTest {
    private val server = QwingServerStub.start()

    @After
    fun stop() {
        System.clearProperty("qwing.server")
        server.stop()
    }

    @Test
    fun whileBothAreOnlineAMessageTravelsOverTheDataChannelAndIsAcked() = runBlocking {
        AndroidKeyStoreStub.install()
        System.setProperty("qwing.server", "http://127.0.0.1:${server.port}")
        val a = Account("a").register()
        val b = Account("b").register()
        a.addContact(b)
        val received = CompletableDeferred<P2PMessagingManager.P2PMessage>()
        val pa = P2PMessagingManager(a.webrtc, a.signaling, a.prefs).apply { start() }
        val pb = P2PMessagingManager(b.webrtc, b.signaling, b.prefs).apply { start() }
        pb.setIncomingHandler { received.complete(it) }
        a.signaling.connect()
        b.signaling.connect()
        withTimeout(10_000) { while (!pa.hasOpenChannel(b.id)) delay(20) }
        assertTrue(pa.sendDirect(b.id, "ciphertext", "m1"))
        assertEquals(P2PMessagingManager.P2PMessage(a.id, "ciphertext", "m1"), received.await())
    }
}
