package io.sybera.qwing.p2p

import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.twoDevices
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecoyTrafficManagerTest {
    /** Decoys reach a contact while on, none after stop, and the contact's chat shows none of them. */
    @Test
    fun decoysGoToAContactWhileOnAndTheReceiverDropsThem() = twoDevices { alice, bob ->
        alice.add(bob)
        runBlocking { alice.messenger.sendMessage(bob.id, "hello bob") }
        fun Device.nothingPending() = runBlocking { api.getPendingMessages().messages.isEmpty() }
        // Decoys carry the fixed decoy envelope; a late delivery-token bootstrap is no decoy.
        fun Device.decoysPending() = runBlocking { api.getPendingMessages().messages.count { it.messageCiphertext == DECOY_ENVELOPE_HEX } }
        bob.fetchUntil { "hello bob" in bob.texts(alice) && bob.nothingPending() }
        val decoys = DecoyTrafficManager(alice.prefs, alice.api)

        decoys.start() // "off": nothing is sent
        Thread.sleep(1_000)
        assertEquals(0, bob.decoysPending())
        alice.prefs.decoyFrequency = "high"
        decoys.start()
        Thread.sleep(1_000)
        decoys.stop()
        Thread.sleep(8_000) // longer than any gap at "high"
        val pending = bob.decoysPending()
        assertTrue(pending > 0)
        Thread.sleep(2_000)
        assertEquals(pending, bob.decoysPending())

        bob.fetchUntil { bob.nothingPending() }
        assertEquals(listOf("hello bob"), bob.texts(alice))
    }
}
