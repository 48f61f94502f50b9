package io.sybera.qwing.data.repository

import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.domain.model.CallInfo
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.domain.model.EndReason
import com.google.gson.JsonObject
import io.sybera.qwing.data.remote.SignalingSocket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallRepositoryTest {
    /** This device's CallRepository, joined as the app joins it, with the device online. */
    private fun Device.calls(): CallRepository {
        runBlocking {
            signaling.connect()
            withTimeout(10_000) { while (!api.isOnline(id).online) delay(50) }
        }
        return CallRepository(context, webrtc, signaling, messenger, db, prefs, CryptoProvider(), api, KeystoreManager())
    }

    private fun CallRepository.await(phase: CallPhase): CallInfo =
        runBlocking { withTimeout(40_000) { callState.first { it?.phase == phase }!! } }

    /** The call log, newest first, once it holds [size] entries: (outgoing, missed) each. */
    private fun Device.callLog(size: Int) = runBlocking {
        withTimeout(10_000) { db.callLogDao().getRecent().first { it.size == size } }.map { it.isOutgoing to it.missed }
    }

    @Test
    fun bAnswersACallFromABothAreActiveWithTheSameSasWordsAndBothLogItWhenAHangsUp() = twoDevices { alice, bob ->
        val a = alice.calls()
        val b = bob.calls()
        runBlocking { a.initiateCall(bob.id, "bob", isVideo = false) }
        b.await(CallPhase.INCOMING_RINGING)
        runBlocking { b.acceptCall() }
        a.await(CallPhase.ACTIVE)
        b.await(CallPhase.ACTIVE)
        // The media key travelled in the signed offer's ML-KEM fields: both sides show the same words.
        val words = runBlocking { withTimeout(10_000) { a.sasWords.first { it != null } } }
        assertEquals(words, runBlocking { withTimeout(10_000) { b.sasWords.first { it != null } } })
        runBlocking { a.hangUp() }
        assertEquals(EndReason.PEER_HANGUP, b.await(CallPhase.ENDED).endReason)
        assertEquals(listOf(true to false), alice.callLog(1))
        assertEquals(listOf(false to false), bob.callLog(1))
    }

    @Test
    fun aDeclinedCallEndsForTheCallerAndAnUnansweredOneRingsOutAsMissed() = twoDevices { alice, bob ->
        val a = alice.calls()
        val b = bob.calls()
        runBlocking { a.initiateCall(bob.id, "bob", isVideo = false) }
        b.await(CallPhase.INCOMING_RINGING)
        runBlocking { b.rejectCall() }
        assertEquals(EndReason.REJECT, a.await(CallPhase.ENDED).endReason)
        assertEquals(listOf(false to true), bob.callLog(1))
        Thread.sleep(REJECT_COOLDOWN_MS)
        runBlocking { a.initiateCall(bob.id, "bob", isVideo = false) }
        b.await(CallPhase.INCOMING_RINGING)
        assertEquals(EndReason.TIMEOUT, a.await(CallPhase.ENDED).endReason)
        assertEquals(EndReason.PEER_HANGUP, b.await(CallPhase.ENDED).endReason)
        assertEquals(listOf(true to true, true to true), alice.callLog(2))
        assertEquals(listOf(false to true, false to true), bob.callLog(2))
    }

    @Test
    fun anOfferWhoseSignatureDoesNotVerifyIsDeclinedAndDoesNotRing() = twoDevices { alice, bob ->
        alice.calls()
        val b = bob.calls()
        runBlocking {
            val declined = async(start = CoroutineStart.UNDISPATCHED) {
                alice.signaling.events.first { it is SignalingSocket.SignalEvent.CallDecline }
            }
            alice.signaling.send(JsonObject().apply {
                addProperty("type", "call_offer")
                addProperty("to", bob.id)
                addProperty("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                addProperty("kemCt", "00")
                addProperty("encMediaKey", "00")
                addProperty("sig", "00")
            })
            withTimeout(10_000) { declined.await() }
        }
        assertNull(b.callState.value)
    }
}
