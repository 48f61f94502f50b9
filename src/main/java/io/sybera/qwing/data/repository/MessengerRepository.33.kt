/*
 * Manages delivery tokens for sealed messaging: it sends envelopes that a per-contact token
 * authorizes, keeps a local pool of server-issued tokens topped up, and grants one of them to a
 * contact in a silent sealed message. sendDeliveryToken refills the pool, reserves a token, wraps
 * it in a JSON grant, builds the envelope under the contact's session lock and posts it by
 * recipient id. bootstrapDeliveryTokenAsync runs that grant on a background IO scope, guarded by a
 * thread-safe in-flight set and a cooldown map. sendToServer needs a token for the contact already
 * stored in the DAO.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.dao.DeliveryTokenDao
import io.sybera.qwing.data.local.entity.IssuedTokenEntity
import io.sybera.qwing.data.remote.GenerateTokensRequest
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SendResponse
import io.sybera.qwing.data.remote.SendSealedRequest
import io.sybera.qwing.data.remote.SendSealedV2Request
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * As a singleton, every injector shares one background scope, in-flight set and cooldown map, so
 * dedup and cooldown apply app-wide.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val api: QwingApi,
    val sessionManager: SessionManager,
    val securePrefs: SecurePrefs,
    private val deliveryTokenDao: DeliveryTokenDao,
    private val gson: Gson,
) {

    /**
     * SupervisorJob keeps one failed bootstrap coroutine from cancelling the scope or its sibling
     * launches.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Contacts whose delivery-token bootstrap is currently running.
    private val tokenBootstrapInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Per-contact time (ms) before which no new bootstrap is started.
    private val tokenBootstrapCooldownUntil = ConcurrentHashMap<String, Long>()

    /**
     * Sends the sealed envelope using the contact's delivery token.
     * A 401 from the server revokes the stored tokens for that contact.
     */
    private suspend fun sendToServer(
        contactId: String,
        envelope: String,
        senderHint: String?,
        selfDestructSecs: Int? = null,
        clientId: String? = null,
        silent: Boolean = false,
    ): SendResponse {
        // With no stored token this throws IllegalStateException before any network call is made.
        val token = deliveryTokenDao.getTokenForContact(contactId)
            ?: error("No delivery token for contact — call ensureDeliveryToken first")
        return try {
            api.sendSealedMessageV2(
                token.token,
                SendSealedV2Request(envelope, senderHint, selfDestructSecs, clientId, silent)
            )
        } catch (e: HttpException) {
            // Only a 401 revokes the contact's tokens, and the caller still gets an
            // IllegalStateException rather than a response. Other HTTP codes are rethrown
            // unchanged.
            if (e.code() == 401) {
                deliveryTokenDao.revokeTokensForContact(contactId)
                error("Delivery token revoked — request new token from contact")
            } else throw e
        }
    }

    /** Keep a pool of pre-generated delivery tokens available. */
    private suspend fun ensureTokenPool() {
        val unassigned = deliveryTokenDao.countUnassigned()
        // With the threshold at 5 and batches of 10, 4 unassigned tokens become 14. A failed
        // request is only logged, so the caller carries on and may find no token to reserve.
        if (unassigned < 5) {
            try {
                val result = api.generateDeliveryTokens(
                    GenerateTokensRequest(10)
                )
                deliveryTokenDao.insertIssuedTokens(
                    result.tokens.map { IssuedTokenEntity(it.id, it.token) }
                )
            } catch (e: Exception) {
                Log.w("MessengerRepo", "Failed to generate delivery tokens: ${e.message}")
            }
        }
    }

    /**
     * Fire-and-forget bootstrap: send a delivery token to a contact.
     * Does not block the caller. Dedups by contactId and applies a 60s
     * cooldown after each attempt.
     */
    private fun bootstrapDeliveryTokenAsync(contactId: String) {
        val now = System.currentTimeMillis()
        val cooldownUntil = tokenBootstrapCooldownUntil[contactId] ?: 0L
        if (now < cooldownUntil) return
        // add returns false when a bootstrap for this contact is already running, so concurrent
        // calls launch a single coroutine.
        if (!tokenBootstrapInFlight.add(contactId)) return
        bgScope.launch {
            try {
                sendDeliveryToken(contactId)
            } catch (e: Exception) {
                Log.w("MessengerRepo", "delivery-token bootstrap failed for ${contactId.take(8)}: ${e.message}")
            } finally {
                // The cooldown is set after both success and failure. An attempt ending at t=1000
                // blocks new ones until t=61000. It is written before the in-flight entry is
                // removed.
                tokenBootstrapCooldownUntil[contactId] = System.currentTimeMillis() + 60_000L
                tokenBootstrapInFlight.remove(contactId)
            }
        }
    }

    /** Send a delivery token to a contact via the contact's session. */
    suspend fun sendDeliveryToken(contactId: String, isReply: Boolean = false) {
        ensureTokenPool()
        // This is null when the pool is empty, for example after a failed refill. The method then
        // returns without throwing.
        val token = deliveryTokenDao.reserveIssuedTokenForContact(contactId)
        if (token == null) {
            Log.w("MessengerRepo", "No delivery tokens available for ${contactId.take(8)}")
            return
        }
        val myPubKey = securePrefs.dilithiumPublicKey ?: error("No identity key")
        // isReply is passed through unchanged as the "reply" field of the grant payload.
        val inner = gson.toJson(mapOf("_t" to "dt", "token" to token.token, "action" to "grant", "reply" to isReply))
        val clientId = UUID.randomUUID().toString()
        // Only the envelope construction holds the session lock. The network send below runs after
        // the lock is released.
        val envelope = sessionManager.withSessionLock(contactId) {
            sendDeliveryTokenEnvelopeHex(contactId, myPubKey, inner)
        }
        val senderHint = computeSenderHint(contactId, myPubKey)
        // This send is addressed by recipient id, not by a delivery token, so it works before any
        // token for this contact is stored. silent is always true here.
        api.sendSealedMessage(
            SendSealedRequest(
                recipient = contactId,
                envelopeHex = envelope,
                senderHint = senderHint,
                clientId = clientId,
                silent = true,
            ),
        )
        Log.d("MessengerRepo", "Delivery token sent to ${contactId.take(8)}")
    }

}
