/*
 * Sends an outgoing text message and records its delivery state in the local database. sendMessage
 * first stores the message as SENDING, then builds a payload and encrypts it under a per-contact
 * session lock. It then tries three routes in turn: a direct P2P channel, the offline queue when
 * server fallback is off, and the server. The server route tries a token-based send first and uses
 * a single sealed send otherwise. Every outcome is written back to the same row, keyed by a
 * locally generated id, and isTransientNetworkError decides whether a failure is queued for retry
 * or marked FAILED.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.google.gson.Gson
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.OfflineQueue
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.dao.DeliveryTokenDao
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SendSealedRequest
import io.sybera.qwing.domain.model.Message
import io.sybera.qwing.p2p.P2PMessagingManager
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.take
import retrofit2.HttpException

@Singleton
class MessengerRepository @Inject constructor(
    private val api: QwingApi,
    private val sessionManager: SessionManager,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val p2pMessaging: P2PMessagingManager,
    private val deliveryTokenDao: DeliveryTokenDao,
    private val offlineQueue: OfflineQueue,
    private val gson: Gson,
) {

    suspend fun sendMessage(
        contactId: String,
        content: String,
        selfDestructSecs: Int? = null,
        replyToId: String? = null,
        replyToText: String? = null,
        replyToSender: String? = null,
        viewOnce: Boolean = false,
    ): Message {
        // This check runs before anything is inserted, so a missing identity key throws to the
        // caller and leaves no row behind.
        val myUserId = securePrefs.getDilithiumPublicKey()
            ?: throw IllegalStateException("No identity key")

        // localId is the row key for every status update below. It is also the clientMessageId on
        // server sends and the id passed to P2P and the offline queue.
        val localId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Multiplying by 1000L keeps the sum in Long, so large second counts cannot overflow Int;
        // for example, 30 seconds at now = 1000 gives 31000.
        val expiresAt = selfDestructSecs?.let { now + it * 1000L }

        // Insert message as SENDING
        val pending = MessageEntity(
            id = localId,
            conversationId = contactId,
            content = content,
            timestamp = now,
            isOutgoing = true,
            status = "SENDING",
            type = "TEXT",
            selfDestructSeconds = selfDestructSecs,
            expiresAt = expiresAt,
            replyToId = replyToId,
            replyToText = replyToText,
            replyToSender = replyToSender,
            viewOnce = viewOnce,
        )
        // The row and the conversation update are written before the try block, so a database
        // failure here propagates instead of being turned into a FAILED result.
        db.messageDao().insert(pending)
        updateConversation(contactId, content, now, false)

        // Set inside the session lock; when set, the message skips P2P and the offline queue
        var sessionWritten = false
        // Ciphertext once encryption succeeded; only then can a failed send be queued for retry
        var encryptedPayload: String? = null

        try {
            // A reply takes precedence over viewOnce, and the viewOnce flag is passed to the reply
            // builder. A view-once "hi" becomes {"_t":"t","text":"hi","vo":true}, and a plain
            // message is sent as its raw content.
            val payload = when {
                replyToId != null -> buildReplyPayload(content, replyToId, replyToText, replyToSender, viewOnce)
                viewOnce -> gson.toJson(mapOf("_t" to "t", "text" to content, "vo" to true))
                else -> content
            }
            // Encrypt under the per-contact session lock
            val sessionCiphertext = sessionManager.withSessionLock(contactId) {
                // The callback only sets a flag; the flag is read after the lock block has
                // returned.
                sendMessageSession(contactId, myUserId, payload) { sessionWritten = true }
            }
            // An exception thrown while building the payload or encrypting leaves encryptedPayload
            // null, so the catch block marks the message FAILED rather than queuing it.
            encryptedPayload = sessionCiphertext

            // Try P2P before the server if a channel is open
            if (!sessionWritten && p2pMessaging.hasOpenChannel(contactId)) {
                // If sendDirect returns false, execution falls through to the queue check and then
                // to the server route.
                val sentDirect = p2pMessaging.sendDirect(contactId, sessionCiphertext, localId)
                if (sentDirect) {
                    Log.d("MessengerRepo", "Message sent via P2P")
                    db.messageDao().markSentIfPending(localId)
                    // The message row is read again to pick up its stored status. If the row is
                    // missing, a SENT copy of pending is returned instead.
                    return db.messageDao().getById(localId)?.let { toDomain(it) }
                        ?: toDomain(pending.copy(status = "SENT"))
                }
            }

            // Without server fallback, queue the message for later delivery
            if (!securePrefs.getServerFallback() && !sessionWritten) {
                // Only the first eight characters of the contact id are logged.
                Log.d("MessengerRepo", "P2P unavailable — queuing for ${contactId.take(8)}")
                offlineQueue.enqueue(contactId, null, sessionCiphertext, localId)
                db.messageDao().updateStatus(localId, "QUEUED")
                return toDomain(pending.copy(status = "QUEUED"))
            }

            // Send via server
            val senderHint = computeSenderHint(contactId, myUserId)

            // Prefer send v2 when a delivery token exists for this contact; use send v1
            // when there is no token or v2 fails. Without a token, a token bootstrap is
            // also started.
            val hasToken = deliveryTokenDao.getTokenForContact(contactId) != null
            val sendResp = if (hasToken) {
                try {
                    // Any exception from the v2 send, including an HTTP error, leads to exactly
                    // one v1 attempt. An exception from that attempt propagates to the outer
                    // catch.
                    sendToServer(contactId, sessionCiphertext, senderHint, selfDestructSecs, localId)
                } catch (e: Exception) {
                    Log.w("MessengerRepo", "send v2 failed (${e.javaClass.simpleName}) — falling back to v1")
                    api.sendSealedMessage(
                        SendSealedRequest(
                            recipientUserId = contactId,
                            payload = sessionCiphertext,
                            senderHint = senderHint,
                            selfDestructSeconds = selfDestructSecs,
                            clientMessageId = localId,
                            oneTime = false,
                        )
                    )
                }
            } else {
                // No token yet — kick off bootstrap in the background for future sends
                bootstrapDeliveryTokenAsync(contactId)
                // Single-shot send v1 for this message
                api.sendSealedMessage(
                    SendSealedRequest(
                        recipientUserId = contactId,
                        payload = sessionCiphertext,
                        senderHint = senderHint,
                        selfDestructSeconds = selfDestructSecs,
                        clientMessageId = localId,
                        oneTime = false,
                    )
                )
            }

            Log.d("MessengerRepo", "Message sent via server")
            // Persist the server id and SENT status in one transaction
            val finalEntity = pending.copy(id = sendResp.id, status = "SENT")
            // The transaction makes storeSentMessage's writes commit or roll back together.
            db.withTransaction {
                storeSentMessage(localId, finalEntity)
            }

            // The returned message is built from finalEntity rather than read back from the
            // database.
            return toDomain(finalEntity)
        } catch (e: Exception) {
            // A transient error after encryption queues the ciphertext for retry;
            // anything else marks the message FAILED.
            if (encryptedPayload != null && isTransientNetworkError(e)) {
                Log.w("MessengerRepo", "SEND transient: ${e.javaClass.simpleName} — queuing")
                offlineQueue.enqueue(contactId, null, encryptedPayload, localId)
                db.messageDao().updateStatus(localId, "QUEUED")
                return toDomain(pending.copy(status = "QUEUED"))
            }
            Log.e("MessengerRepo", "SEND FAILED: ${e.javaClass.simpleName}")
            // Apart from the exceptions noted at the identity check and the initial insert,
            // failures never leave this method. The caller receives a FAILED message instead.
            db.messageDao().updateStatus(localId, "FAILED")
            return toDomain(pending.copy(status = "FAILED"))
        }
    }

    /** Network failures and timeouts count as transient, as do HTTP 5xx, 408 and 429. */
    private fun isTransientNetworkError(t: Throwable): Boolean {
        // Every IOException counts as transient, so the net result is any I/O failure plus the
        // listed HTTP codes.
        return when (t) {
            is UnknownHostException -> true
            is SocketTimeoutException -> true
            is SocketException -> true
            is ConnectException -> true
            is InterruptedIOException -> true
            is HttpException -> {
                val code = t.code()
                // For example, 503, 408 and 429 count as transient, while 404 and 401 do not.
                code in 500..599 || code == 408 || code == 429
            }
            is IOException -> true
            else -> false
        }
    }

}
