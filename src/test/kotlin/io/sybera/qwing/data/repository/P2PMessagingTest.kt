package io.sybera.qwing.data.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chat messages between two online accounts: over the P2P data channel, else through the server (fetched on a push). */
@RunWith(RobolectricTestRunner::class)
class P2PMessagingTest {
    private fun Device.texts(peer: Device) = runBlocking { messenger.getMessages(peer.id).first().map { it.content } }

    /** Both online with P2P messaging started in [webrtcMode]; alice's first message, which sets up the session, is fetched. */
    private fun online(alice: Device, bob: Device, webrtcMode: String) {
        runBlocking {
            alice.contacts.lookupByUsername("bob").let { alice.contacts.addContact(it.publicKey, it.username) }
            for (d in listOf(alice, bob)) { d.prefs.webrtcMode = webrtcMode; d.p2p.start(); d.signaling.connect() }
            alice.messenger.sendMessage(bob.id, "hello")
        }
        bob.fetchUntil { "hello" in bob.texts(alice) }
    }

    @Test
    fun whileBothAreOnlineAChatMessageTravelsOverTheDataChannel() = twoDevices { alice, bob ->
        online(alice, bob, "auto")
        runBlocking {
            withTimeout(10_000) { while (!alice.p2p.hasOpenChannel(bob.id)) delay(20) }
            alice.messenger.sendMessage(bob.id, "direct")
            // Nothing is fetched: the message arrives over the channel.
            withTimeout(10_000) { while ("direct" !in bob.texts(alice)) delay(50) }
        }
    }

    @Test
    fun withP2POffAChatMessageGoesThroughTheServer() = twoDevices { alice, bob ->
        online(alice, bob, "relay")
        runBlocking { alice.messenger.sendMessage(bob.id, "via server") }
        assertFalse(alice.p2p.hasOpenChannel(bob.id))
        assertFalse("via server" in bob.texts(alice))
        bob.fetchUntil { "via server" in bob.texts(alice) }
    }
}
