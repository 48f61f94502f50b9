/*
 * Sends encrypted control payloads to a contact through a direct P2P channel, sealed server
 * delivery or an offline queue, and sets up per-contact delivery tokens by polling. The session is
 * encrypted and saved under a per-contact lock, and the route is chosen only after that lock is
 * released. Whether a KEM ciphertext is present, whether server fallback is on, and whether a
 * delivery token is stored decide if the envelope is sent now or queued.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.OfflineQueue
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.dao.DeliveryTokenDao
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SendSealedRequest
import io.sybera.qwing.p2p.P2PMessagingManager
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    private val api            : QwingApi,
    private val crypto         : CryptoProvider,
    private val sessionManager : SessionManager,
    private val securePrefs    : SecurePrefs,
    private val p2pMessaging   : P2PMessagingManager,
    private val deliveryTokenDao: DeliveryTokenDao,
    private val offlineQueue   : OfflineQueue,
) {
    private suspend fun sendControlMessage(contactId: String, payload: String) {
        val myKey      = securePrefs.getDilithiumPublicKey() ?: error("No identity key")
        val messageId  = UUID.randomUUID().toString()
        var isKemBootstrap = false
            // Loading, advancing and saving the session all happen inside the lock, so two
            // concurrent sends to the same contact cannot encrypt from the same ratchet state.
            val envelopeHex = sessionManager.withSessionLock(contactId) {
                val sessionJson = ensureSession(contactId, myKey)
                val result      = crypto.ratchetEncrypt(sessionJson, payload, myKey)
                sessionManager.saveSession(contactId, result.sessionJson)
                // A non-null KEM ciphertext marks a bootstrap envelope. Such an envelope skips
                // P2P, the fallback setting and the token check, and always goes to the server
                // with an ack request.
                isKemBootstrap = result.kemCiphertext != null
                result.envelopeHex
            }

            // Try P2P first unless the envelope carries a KEM bootstrap
            if (!isKemBootstrap && p2pMessaging.hasOpenChannel(contactId)) {
                // When sendDirect returns false, control falls through to the server path below.
                if (p2pMessaging.sendDirect(contactId, envelopeHex, messageId)) return
            }

            // Server delivery
            if (isKemBootstrap) {
                val senderHint = computeSenderHint(contactId, myKey)
                api.sendSealedMessage(SendSealedRequest(contactId, envelopeHex, senderHint, requireAck = true, messageId = messageId))
                return
            }
            // With server fallback off, a non-bootstrap envelope is queued and never sent to the
            // server here.
            if (!securePrefs.getServerFallback()) {
                Log.d("MessengerRepo", "P2P unavailable — queuing control message for ${contactId.take(8)}")
                offlineQueue.enqueue(contactId, null, envelopeHex, messageId)
                return
            }
            val existingToken = deliveryTokenDao.getTokenForContact(contactId)
            // With no token, the envelope is queued and a token exchange is started without
            // waiting for it to finish.
            if (existingToken == null) {
                Log.d("MessengerRepo", "No delivery token for ${contactId.take(8)} — queuing control + bootstrapping token")
                offlineQueue.enqueue(contactId, null, envelopeHex, messageId)
                bootstrapDeliveryTokenAsync(contactId)
                return
            }
            val senderHint = computeSenderHint(contactId, myKey)
            sendToServer(contactId, envelopeHex, senderHint, messageId = messageId, queueOnFailure = true)
    }

    /**
     * Sends this device's token first, then polls pending messages five times, waiting 1500 ms up
     * to 3500 ms between polls (13500 ms in all). It returns as soon as the contact's token is
     * stored; a failed send or fetch is only logged.
     */
    private suspend fun ensureDeliveryToken(contactId: String) {
        if (deliveryTokenDao.getTokenForContact(contactId) != null) return
        Log.d("MessengerRepo", "No delivery token for ${contactId.take(8)} — initiating exchange")
        try { sendDeliveryToken(contactId) } catch (e: Exception) { Log.w("MessengerRepo", "sendDeliveryToken failed: ${e.message}") }
        val delays = longArrayOf(1500, 2000, 2500, 3000, 3500)
        for (d in delays) {
            kotlinx.coroutines.delay(d)
            try { fetchPendingMessages() } catch (e: Exception) { Log.w("MessengerRepo", "fetchPendingMessages failed during token bootstrap: ${e.message}") }
            if (deliveryTokenDao.getTokenForContact(contactId) != null) {
                Log.d("MessengerRepo", "Received delivery token from ${contactId.take(8)}")
                return
            }
        }
        Log.w("MessengerRepo", "Delivery token exchange timed out for ${contactId.take(8)} after ${delays.sum()}ms — keeping session, will retry")
        // Throwing on timeout tells the caller the channel is not ready, while the saved session
        // stays as it was.
        throw IllegalStateException("Secure channel not yet established — try again shortly.")
    }

}
