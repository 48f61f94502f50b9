/*
 * Sends a file or voice message to a contact and records it locally, so the stored row and the
 * returned Message agree on its status. The row is written as SENDING first, then the file
 * metadata is put into a JSON payload and encrypted under the contact's session lock. The sealed
 * envelope goes over an open P2P channel when possible. Otherwise it is queued offline when server
 * fallback is off, or posted to the server. Any exception after encryption that counts as a
 * transient network error queues the envelope instead of failing.
 */
package io.sybera.qwing.data.repository

import android.util.Log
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
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds no mutable fields of its own. All state lives in the injected database, prefs, session
 * manager and queues.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val api: QwingApi,
    private val sessionManager: SessionManager,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val p2pMessaging: P2PMessagingManager,
    private val deliveryTokenDao: DeliveryTokenDao,
    private val offlineQueue: OfflineQueue,
    private val gson: Gson
) {
    /**
     * Sends a file or voice message that references [fileId].
     *
     * Payload fields ("fid", "fn", "fs", "fm") are added to the encrypted JSON
     * next to the "text" body.
     */
    suspend fun sendFileMessage(
        contactId: String,
        content: String,
        fileId: String,
        fileName: String,
        fileSize: Long,
        fileMime: String,
        fileUri: String,
        fileKey: String? = null,
        selfDestructSecs: Int? = null,
        isVoice: Boolean = false,
        videoThumbBase64: String? = null,
        forwardedFrom: String? = null,
        viewOnce: Boolean = false
    ): Message {
        // Sits outside the try, so a missing identity key throws to the caller before any row is
        // inserted.
        val myIdentityKey = checkNotNull(securePrefs.dilithiumPublicKey) { "No identity key" }

        val msgId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val msgType = if (isVoice) "VOICE" else "FILE"

        // Expiry for the self-destruct timer
        val expiresAt: Long? = selfDestructSecs?.let { now + it * 1000L }

        // The expiry is derived from the timer. For example, with now = 1000 and selfDestructSecs
        // = 30, expiresAt is 1000 + 30 * 1000 = 31000. A null timer leaves expiresAt null.
        val entity = MessageEntity(
            id = msgId,
            chatId = contactId,
            body = content,
            timestamp = now,
            isOutgoing = true,
            status = "SENDING",
            messageType = msgType,
            expiresInSeconds = selfDestructSecs,
            expiresAt = expiresAt,
            forwardedFrom = forwardedFrom,
            isViewOnce = viewOnce,
            fileId = fileId,
            fileName = fileName,
            fileSize = fileSize,
            fileMime = fileMime,
            fileLocalUri = fileUri,
            fileKey = fileKey
        )
        // The row exists before any encryption or network work, so every later outcome only
        // updates it by msgId.
        db.messageDao().insert(entity)

        val previewText = when {
            isVoice -> "Voice message"
            fileMime.startsWith("image/") -> "Sent an image"
            else -> "Sent a file: $fileName"
        }
        // The conversation preview is updated before sending, so it shows even if the send later
        // fails.
        updateConversation(contactId, previewText, now, false)

        // Set once encryption succeeded; only then can a failed send be queued
        var sealedEnvelope: String? = null

        return try {
            // Build the JSON payload that carries both the text body and file metadata.
            val payloadMap = mutableMapOf<String, Any?>(
                "_t" to if (isVoice) "v" else "f",  // "f" = file, "v" = voice
                "text" to content,
                "fid" to fileId,
                "fn" to fileName,
                "fs" to fileSize,
                "fm" to fileMime
            )
            // Optional keys are added only when present, so receivers see no null-valued "fk",
            // "th" or "from" entries, and "vo" appears only when true.
            if (fileKey != null) payloadMap["fk"] = fileKey
            if (videoThumbBase64 != null) payloadMap["th"] = videoThumbBase64
            if (forwardedFrom != null) payloadMap["from"] = forwardedFrom
            if (viewOnce) payloadMap["vo"] = true
            val filePayloadJson = gson.toJson(payloadMap)

            var sessionRotated = false
            // Encryption runs under the per-contact lock, and only the envelope string leaves the
            // block.
            val envelopeB64: String = sessionManager.withSessionLock(contactId) {
                val result = sessionManager.encrypt(contactId, myIdentityKey, filePayloadJson)
                sessionRotated = result.rotated
                // When encryption yields a PQXDH init context, the envelope becomes a JSON object
                // carrying both that context and the data message. Otherwise it is the bare data
                // message.
                if (result.pqxdhInitContext != null) {
                    """{"_qwing_pqxdh":"${result.pqxdhInitContext}","_qwing_msg":"${result.dataMessage}"}"""
                } else {
                    result.dataMessage
                }
            }
            // From here on the catch block can queue this exact envelope for a retry.
            sealedEnvelope = envelopeB64

            // Try P2P first for file/voice messages
            if (!sessionRotated && p2pMessaging.hasOpenChannel(contactId)) {
                // P2P is attempted only when the session did not rotate and a channel is open. If
                // sendDirect returns false, the code falls through to the queue or server path.
                val p2pSent = p2pMessaging.sendDirect(contactId, envelopeB64, msgId)
                if (p2pSent) {
                    Log.d("MessengerRepo", "File sent via P2P")
                    val cachedUri = cacheImageIfNeeded(fileMime, fileUri, fileId)
                    db.messageDao().markSentIfPending(msgId)
                    if (cachedUri != fileUri) {
                        // Re-reads the row so the cached-URI update keeps whatever status it now
                        // holds, using SENT only when the row is gone.
                        val current = db.messageDao().getById(msgId)
                        db.messageDao().insert(entity.copy(status = current?.status ?: "SENT", fileLocalUri = cachedUri))
                    }
                    return db.messageDao().getById(msgId)?.toDomain()
                        ?: entity.copy(status = "SENT", fileLocalUri = cachedUri).toDomain()
                }
            }

            // Queue instead of sending via the server when server fallback is disabled
            if (!securePrefs.serverFallback && !sessionRotated) {
                Log.d("MessengerRepo", "P2P unavailable — queuing file for ${contactId.take(8)}")
                // Queuing is skipped when the session rotated, so rotated sessions always take the
                // server path.
                offlineQueue.enqueue(contactId, null, envelopeB64, msgId)
                db.messageDao().updateStatus(msgId, "QUEUED")
                return entity.copy(status = "QUEUED").toDomain()
            }

            val senderHint = computeSenderHint(contactId, myIdentityKey)

            // A stored delivery token selects the sendToServer path, and any exception there
            // retries through sendSealedMessage. With no token, a token bootstrap is started and
            // sendSealedMessage is used directly.
            val response = deliveryTokenDao.getTokenForContact(contactId)
                ?.let { token ->
                    try {
                        sendToServer(contactId, envelopeB64, senderHint, selfDestructSecs, msgId)
                    } catch (e: Exception) {
                        Log.w("MessengerRepo", "file send v2 failed (${e.javaClass.simpleName}) — falling back to v1")
                        api.sendSealedMessage(SendSealedRequest(
                            contactId,
                            envelopeB64,
                            senderHint,
                            selfDestructSecs,
                            msgId,
                            false
                        ))
                    }
                }
                ?: run {
                    bootstrapDeliveryTokenAsync(contactId)
                    api.sendSealedMessage(SendSealedRequest(
                        contactId,
                        envelopeB64,
                        senderHint,
                        selfDestructSecs,
                        msgId,
                        false
                    ))
                }

            val cachedUri = cacheImageIfNeeded(fileMime, fileUri, fileId)
            // The local row is re-keyed to the server-assigned id, so the SENDING row under msgId
            // is deleted before the SENT copy is inserted.
            db.messageDao().delete(msgId)
            val sentEntity = entity.copy(id = response.id, status = "SENT", fileLocalUri = cachedUri)
            db.messageDao().insert(sentEntity)
            sentEntity.toDomain()
        } catch (e: Exception) {
            val envelope = sealedEnvelope
            // Without an envelope there is nothing sealed to resend, so encryption failures and
            // non-transient errors both mark the row FAILED.
            if (envelope == null || !isTransientNetworkError(e)) {
                Log.e("MessengerRepo", "File send failed: ${e.javaClass.simpleName}")
                db.messageDao().updateStatus(msgId, "FAILED")
                entity.copy(status = "FAILED").toDomain()
            } else {
                // The same envelope and msgId are queued, so a retry resends the ciphertext
                // without encrypting again.
                Log.w("MessengerRepo", "File send transient: ${e.javaClass.simpleName} — queuing")
                offlineQueue.enqueue(contactId, null, envelope, msgId)
                db.messageDao().updateStatus(msgId, "QUEUED")
                entity.copy(status = "QUEUED").toDomain()
            }
        }
    }
}
