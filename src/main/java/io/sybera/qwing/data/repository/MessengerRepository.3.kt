/*
 * Holds the messaging state shared by the whole app and connects two delivery paths when it is
 * built. The offline queue gets callbacks that resend each stored envelope. The direct P2P channel
 * is tried first. If that fails, the envelope goes to the server, through sendToServer when a
 * delivery token exists or a plain sealed send otherwise. The message row is then marked SENT or
 * FAILED. Concurrent maps and sets keep per-contact bootstrap, cooldown, session-setup and glare
 * state, so callers on different threads can share it without extra locking.
 */
package io.sybera.qwing.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SendSealedRequest
import io.sybera.qwing.p2p.P2PMessagingManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * As a singleton, every caller shares the one set of per-contact maps and sets below, so their
 * state holds across screens and background work.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val api:            QwingApi,
    internal val crypto:         CryptoProvider,
    internal val sessionManager: SessionManager,
    internal val securePrefs:    SecurePrefs,
    internal val db:             io.sybera.qwing.data.local.QwingDatabase,
    private val p2pMessaging:   P2PMessagingManager,
    internal val vaultRepo:      io.sybera.qwing.data.repository.VaultRepository,
    private val deliveryTokenDao: io.sybera.qwing.data.local.dao.DeliveryTokenDao,
    private val offlineQueue:   io.sybera.qwing.data.local.OfflineQueue,
    private val contactRepo:    io.sybera.qwing.data.repository.ContactRepository,
    @ApplicationContext private val appContext: Context,
) {
    private val gson = Gson()
    private val fetchMutex = kotlinx.coroutines.sync.Mutex()
    // Background scope for fire-and-forget work. SupervisorJob so one failing
    // job doesn't cancel siblings.
    private val bgScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )
    // Contacts currently having a token bootstrap attempt in flight, and
    // per-contact cooldown deadline after failure.
    private val tokenBootstrapInFlight = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
    private val tokenBootstrapCooldownUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val profileKeyBootstrapNextAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val profileKeyBootstrapAttempts = java.util.concurrent.ConcurrentHashMap<String, Int>()
    /**
     * A per-key counter in a concurrent map, so increments from several coroutines need no
     * external lock.
     */
    private val messageDecryptAttempts = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** Per-contact deadline of the session-setup mode. */
    internal val contactSessionSetupUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // Per-subject suppression counter.
    private val sessionSetupSuppressCounts = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** IDs of pending-slot init blobs we set up a session from. */
    internal val sessionSetupStickyMsgIds: MutableSet<String> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
    /** Contacts for which pending messages were already resent after glare. */
    private val glareResentContacts = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
    /** Contacts for which glare has been observed. */
    internal val glareObservedContacts = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
    /** Per-contact suppression counter of the stuck-session keeper. */
    private val glareKeeperSuppressCounts = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** Cached snapshot of blocked contact IDs. */
    @Volatile
    private var blockedIdsCache: Set<String> = emptySet()
    /**
     * Used as a concurrent set, with the Boolean value only there to fill the map entry.
     */
    private val processingIncomingIds = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    /**
     * Every callback is assigned before the flush loop starts, so the first flush already uses
     * them.
     */
    init {
        // The Boolean result is what the queue receives: true once the envelope has been handed to
        // P2P or the server without an exception, false at every early exit.
        offlineQueue.onSend = onSend@{ queued ->
            // Re-send the stored envelope as is: direct P2P channel first, then the server.
            val contactId = queued.contactId
            // Nothing is re-encrypted here. An entry with no stored envelope cannot be sent and
            // returns false.
            val envelope = queued.encryptedEnvelope ?: return@onSend false
            val contact = db.contactDao().getById(contactId) ?: return@onSend false
            // A blocked contact's entry is never sent on any path.
            if (contact.isBlocked) {
                Log.w("MessengerRepo", "Offline queue blocked for ${contactId.take(8)}")
                return@onSend false
            }
            // A contact that still exists should not carry a deletion tombstone.
            if (securePrefs.deletedContactIds.contains(contactId)) {
                Log.w("MessengerRepo", "Offline queue: stale tombstone on active contact ${contactId.take(8)} — clearing")
                // Clearing the tombstone keeps a live contact from being treated as deleted by
                // later checks that read deletedContactIds.
                securePrefs.unmarkContactDeleted(contactId)
            }

            // P2P is tried only when a channel is already open. If sendDirect returns false, the
            // code falls through to the server path instead of giving up.
            if (p2pMessaging.hasOpenChannel(contactId)) {
                val ok = p2pMessaging.sendDirect(contactId, envelope, queued.id)
                if (ok) return@onSend true
            }

            // With server fallback off, a message that P2P could not deliver returns false and
            // stays in the queue.
            if (!securePrefs.serverFallback) return@onSend false

            // With a delivery token, send through sendToServer; on any failure
            // there, fall back to the plain sealed send.
            try {
                // Without an identity key, no sender hint can be made, so the method returns
                // before any network call.
                val identityKey = securePrefs.dilithiumPublicKey ?: return@onSend false
                val senderHint = computeSenderHint(contactId, identityKey)
                val entity = db.messageDao().getById(queued.id)
                val token = deliveryTokenDao.getTokenForContact(contactId)
                // If the message row is gone, entity is null and the TTL is sent as null.
                val ttlSecs = entity?.selfDestructSecs
                if (token != null) {
                    try {
                        // queued.id is passed as the message ID here and in both sealed sends, so
                        // every path refers to the same stored message row.
                        sendToServer(contactId, envelope, senderHint, ttlSecs, queued.id)
                    } catch (e: Exception) {
                        Log.w("MessengerRepo", "drain v2 failed (${e.javaClass.simpleName}) — falling back to v1")
                        api.sendSealedMessage(
                            SendSealedRequest(
                                contactId,
                                envelope,
                                senderHint,
                                ttlSecs,
                                queued.id,
                                false,
                            ),
                        )
                    }
                } else {
                    // No token yet: bootstrap one in the background and use the
                    // plain sealed send.
                    bootstrapDeliveryTokenAsync(contactId)
                    // bootstrapDeliveryTokenAsync does not block. This send goes ahead at once,
                    // and only later drains can use the new token.
                    api.sendSealedMessage(
                        SendSealedRequest(
                            contactId,
                            envelope,
                            senderHint,
                            ttlSecs,
                            queued.id,
                            false,
                        ),
                    )
                }
                return@onSend true
            } catch (e: Exception) {
                // Only non-transient failures are logged.
                if (!isTransientNetworkError(e)) Log.w("MessengerRepo", "Offline queue server retry failed permanently-ish: ${e.javaClass.simpleName}")
                return@onSend false
            }
        }
        // queued.id is the message row's ID, the same key read through getById above.
        offlineQueue.onDelivered = { queued ->
            db.messageDao().updateStatus(queued.id, "SENT")
        }
        // The failure reason is ignored, and only the status changes.
        offlineQueue.onPermanentFailure = { queued, _ ->
            db.messageDao().updateStatus(queued.id, "FAILED")
        }
        offlineQueue.startFlushLoop()

        // Incoming direct messages are passed to handleIncomingP2PMessage with the sender,
        // ciphertext and client ID taken from the message.
        p2pMessaging.incomingHandler = { msg -> handleIncomingP2PMessage(msg.fromContactId, msg.ciphertext, msg.clientId) }
    }

}
