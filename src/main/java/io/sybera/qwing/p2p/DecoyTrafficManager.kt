package io.sybera.qwing.p2p

import android.util.Log
import io.sybera.qwing.crypto.QwingCrypto
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SendSealedRequest
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Mean gap between decoys for each [SecurePrefs.decoyFrequency]; "off" has none. */
private val DECOY_INTERVAL_MS = mapOf("low" to 300_000L, "medium" to 60_000L, "high" to 5_000L)

/** Hex of the UTF-8 JSON {"decoy":true}: the receiver's ratchet reports it as a decoy and drops it. */
internal val DECOY_ENVELOPE_HEX = """{"decoy":true}""".toByteArray().joinToString("") { "%02x".format(it) }

/**
 * Sends decoy sealed messages at the cadence of [SecurePrefs.decoyFrequency], so real messages
 * hide among them. Each goes through the sealed send of ordinary messages, with a sender hint, to a
 * contact this device holds a session with.
 */
@Singleton
class DecoyTrafficManager @Inject constructor(
    private val securePrefs: SecurePrefs,
    private val api: QwingApi,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val random = SecureRandom()
    private var job: Job? = null

    /** Starts decoys at the current frequency, replacing a running loop; nothing while "off". */
    @Synchronized
    fun start() {
        stop()
        val meanMs = DECOY_INTERVAL_MS[securePrefs.decoyFrequency] ?: return
        job = scope.launch {
            while (isActive) {
                try {
                    sendDecoy()
                } catch (e: Exception) {
                    Log.w("DecoyTraffic", "Decoy send failed: ${e.message}")
                }
                // Gaps vary between half and one and a half times the mean, so decoys keep no beat.
                delay(meanMs / 2 + (random.nextDouble() * meanMs).toLong())
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun sendDecoy() {
        val myIk = securePrefs.dilithiumPublicKey ?: return
        val peers = api.getContacts().contacts.filter { securePrefs.getSessionData(it.contactId) != null }
        if (peers.isEmpty()) return
        val peer = peers[random.nextInt(peers.size)]
        val hint = QwingCrypto.computePeerBinding(myIk, peer.contactPublicKey)
            ?.let { QwingCrypto.computeSenderHint(it, myIk) }
        api.sendSealedMessage(SendSealedRequest(peer.contactId, DECOY_ENVELOPE_HEX, hint, silent = true))
    }
}
