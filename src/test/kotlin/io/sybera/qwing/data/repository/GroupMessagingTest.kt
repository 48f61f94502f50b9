/*
 * Drives one group through its whole life across four devices. Alice creates it with bob and carol
 * and messages it, then removes and re-adds carol and renames it. Dave joins by invite link, bob
 * leaves, and a stale join is refused after the links are revoked. Each step is an action on one
 * device's messenger followed by fetchUntil on the others, so every assertion waits for delivery
 * rather than checking at once.
 */
package io.sybera.qwing.data.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupMessagingTest {
    /**
     * Member ids as a set, so assertions ignore roster order.
     */
    private fun Device.roster(groupId: String) = runBlocking { messenger.groupRoster(groupId).map { it.contactId }.toSet() }
    /**
     * Null once the device holds no detail for the group, which is how removal and leaving are
     * detected below.
     */
    private fun Device.groupName(groupId: String) = runBlocking { messenger.loadGroupDetail(groupId)?.group?.name }

    @Test
    fun aGroupIsCreatedMessagedChangedJoinedByInviteAndLeft() = twoDevices { alice, bob ->
        val carol = Device("c", "carol")
        val dave = Device("d", "dave")
        alice.add(bob)
        alice.add(carol)
        val g = runBlocking { alice.messenger.createGroup("team", listOf(bob.id, carol.id)).groupId }
        runBlocking { alice.messenger.sendGroupMessage(g, "hello team") }
        val reported = mutableSetOf<String>()
        // Collects what each fetchPendingMessages call returns until bob sees a text, failing
        // after 30 s; the group id must be among those results.
        runBlocking { withTimeout(30_000) { while (bob.texts(g).isEmpty()) { reported += bob.messenger.fetchPendingMessages(); delay(200) } } }
        assertTrue(g in reported)
        for (member in listOf(bob, carol)) member.fetchUntil { member.texts(g) == listOf("hello team") }
        assertEquals(setOf(alice.id, bob.id, carol.id), bob.roster(g))

        runBlocking { alice.messenger.removeGroupMember(g, carol.id) }
        carol.fetchUntil { carol.groupName(g) == null }
        bob.fetchUntil { bob.roster(g) == setOf(alice.id, bob.id) }

        runBlocking { alice.messenger.addGroupMembers(g, listOf(carol.id)) }
        carol.fetchUntil { carol.roster(g) == setOf(alice.id, bob.id, carol.id) }
        bob.fetchUntil { bob.roster(g) == setOf(alice.id, bob.id, carol.id) }

        runBlocking { alice.messenger.renameGroup(g, "crew") }
        for (member in listOf(bob, carol)) member.fetchUntil { member.groupName(g) == "crew" }

        val invite = dave.messenger.decodeGroupInviteLink(runBlocking { alice.messenger.generateGroupInviteLink(g) })!!
        runBlocking { dave.messenger.acceptGroupInvite(invite.inviterHash, invite.groupId, invite.groupName, invite.ts) }
        alice.fetchUntil { dave.id in alice.roster(g) }
        dave.fetchUntil { dave.groupName(g) == "crew" }

        runBlocking { bob.messenger.leaveGroup(g) }
        // Leaving takes effect on bob's side at once, without any fetch.
        assertNull(bob.groupName(g))
        alice.fetchUntil { alice.roster(g) == setOf(alice.id, carol.id, dave.id) }

        // With the links revoked, a join that names the time now as its invite's is not taken.
        alice.messenger.revokeGroupInviteLinks(g)
        // bob, no longer a member, retries the old invite with the current time as its timestamp.
        runBlocking { bob.messenger.acceptGroupInvite(invite.inviterHash, g, invite.groupName, System.currentTimeMillis()) }
        // The join leaves through bob's outbox (he holds no delivery token for alice); a text sent after
        // it shows when alice has handled it.
        runBlocking { withTimeout(30_000) { while (bob.db.offlineQueueDao().getByContact(alice.id).first().isNotEmpty()) delay(200) } }
        runBlocking { bob.messenger.sendMessage(alice.id, "sent after the join") }
        alice.fetchUntil { "sent after the join" in alice.texts(bob) }
        // The roster still holds the three members from before, so the join was dropped.
        assertEquals(setOf(alice.id, carol.id, dave.id), alice.roster(g))
    }
}
