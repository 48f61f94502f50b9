package io.sybera.qwing.data.repository

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactRepositoryTest {
    @Test
    fun contactsAreAddedByUsernameAndInviteHashAndABlockedContactIsNotShown() = twoDevices { alice, bob ->
        alice.add(bob)
        runBlocking {
            val invite = bob.contacts.lookupByHash(alice.inviteHash)
            bob.contacts.addContact(invite.publicKey, invite.username)
        }
        assertEquals(listOf("bob"), runBlocking { alice.contacts.observeContacts().first().map { it.username } })
        assertEquals(listOf(alice.id), runBlocking { bob.contacts.observeContacts().first().map { it.contactId } })

        runBlocking { bob.contacts.blockContact(alice.id) }
        runBlocking { alice.messenger.sendMessage(bob.id, "while blocked") }
        // Fetching until the server holds nothing pending for bob means the blocked message has
        // left the server, so the empty chat below shows it was dropped rather than still queued.
        bob.fetchUntil { bob.api.getPendingMessages().messages.isEmpty() }
        assertEquals(emptyList<String>(), bob.texts(alice))

        runBlocking { bob.contacts.unblockContact(alice.id) }
        runBlocking { alice.messenger.sendMessage(bob.id, "after unblock") }
        bob.fetchUntil { "after unblock" in bob.texts(alice) }
        assertEquals(listOf("after unblock"), bob.texts(alice))
    }
}
