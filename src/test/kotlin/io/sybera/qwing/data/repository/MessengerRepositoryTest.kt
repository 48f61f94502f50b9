package io.sybera.qwing.data.repository

import io.sybera.qwing.domain.model.MessageStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessengerRepositoryTest {
    private fun Device.lastMessage(peer: Device) =
        runBlocking { messenger.getConversations().first().single { it.contactId == peer.id }.lastMessage }

    @Test
    fun aTextIsSentFetchedDecryptedAckedAndAnswered() = twoDevices { alice, bob ->
        alice.add(bob)
        val sent = runBlocking { alice.messenger.sendMessage(bob.id, "hello bob") }
        assertEquals(MessageStatus.SENT, sent.status)

        bob.fetchUntil { "hello bob" in bob.texts(alice) }
        assertEquals(emptyList<Any>(), runBlocking { bob.api.getPendingMessages().messages.filter { it.id == sent.id } })
        assertEquals("hello bob", bob.lastMessage(alice))
        assertEquals(listOf("hello bob"), alice.texts(bob))
        assertEquals("hello bob", alice.lastMessage(bob))

        runBlocking { bob.messenger.sendMessage(alice.id, "hi alice") }
        alice.fetchUntil { "hi alice" in alice.texts(bob) }
        assertEquals(listOf("hello bob", "hi alice"), alice.texts(bob))
    }
}
