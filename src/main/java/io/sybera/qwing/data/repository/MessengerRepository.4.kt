/*
 * Re-sends a contact's own outbound messages over the current session, at most once per contact
 * per process, and only when recent local history holds nothing from the peer. Stored messages are
 * read from the database DAO and rebuilt into a sealed payload. Each payload is encrypted inside
 * the per-contact session lock of SessionManager and posted through QwingApi with a new client id.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SendSealedRequest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    private val api: QwingApi,
    private val sessionManager: SessionManager,
    private val db: QwingDatabase,
    private val gson: Gson
) {
    companion object { private const val TAG = "MessengerRepo" }

    @Volatile var openChatId: String? = null

    /**
     * True iff our saved session with [contactId] carries a non-null
     * `sendChainKey`. A missing session or one that can't be parsed gives false.
     */
    private fun isGlareKeeperState(contactId: String): Boolean {
        val json = sessionManager.loadSession(contactId) ?: return false
        return try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            // Both checks are needed: a key present with an explicit JSON null counts as no send
            // chain.
            obj.has("sendChainKey") && !obj.get("sendChainKey").isJsonNull
        } catch (_: Exception) { false }
    }

    // One glare re-send sweep per contact per process; this is the loop guard
    // whatever the trigger.
    private val glareResentContacts = java.util.Collections.newSetFromMap(
        java.util.concurrent.ConcurrentHashMap<String, Boolean>())

    /**
     * Glare re-send. Re-sends this contact's own outbound messages that are not
     * FAILED, oldest first, each sealed on the session and sent with a fresh
     * UUID clientId.
     *
     * Nothing is re-sent if the contact was already swept, or if the recent
     * history holds any inbound message (an established chain, not a first
     * contact). A message that fails to re-send is logged and skipped.
     */
    private suspend fun resendPreYieldOutbound(contactId: String, myIdentityKey: String) {
        // Set.add returns false if the contact is already present, so concurrent triggers still
        // get a single sweep. The mark is set before any work, so a sweep that fails partway is
        // never retried in this process.
        if (!glareResentContacts.add(contactId)) return // already swept this process
        val recent = try {
            db.messageDao().getRecentMessages(contactId, 50)
        } catch (e: Exception) {
            // A failed read gives an empty list, which passes the inbound check below and then
            // re-sends nothing.
            emptyList()
        }
        // Re-sending is only done on a chain the peer has never sent on.
        if (recent.any { !it.isMe }) {
            Log.d(TAG, "glare re-send SKIP ${contactId.take(8)}: established chain has inbound (re-bootstrap, not first-contact)")
            return
        }
        // Own messages that are not FAILED, re-sent oldest first.
        val unacked = recent.filter {
            it.isMe && it.status != "FAILED"
        }
        // Reversing the recent list yields the oldest-first order, so the peer receives messages
        // in their original sequence.
        for (msg in unacked.reversed()) {
            // A new UUID for every re-send; the stored row's id is never reused as the clientId.
            val myClientId = UUID.randomUUID().toString()
            try {
                val isFile = msg.messageType == "FILE"
                val isMedia = isFile || msg.messageType == "VOICE"
                val sealPayload: String = when {
                    // Media form is chosen only when fileId is set. A VOICE row with a null fileId
                    // and empty content falls through to the last branch and is skipped.
                    isMedia && msg.fileId != null -> mutableMapOf<String, Any>(
                        "_t" to if (msg.messageType == "VOICE") "v" else "f",
                        "text" to "", "fid" to msg.fileId!!,
                        "fn" to (msg.fileName ?: ""), "fs" to (msg.fileSize ?: 0L),
                        "fm" to (msg.fileMime ?: "application/octet-stream")
                    ).apply {
                        // Optional keys are added only when non-null, so the JSON leaves them out
                        // rather than carrying nulls.
                        msg.fileKey?.let { put("fk", it) }
                        msg.forwardedFrom?.let { put("from", it) }
                        if (msg.viewOnce) put("vo", true)
                    }.let { gson.toJson(it) }
                    msg.replyToId != null -> buildReplyPayload(
                        msg.content, msg.replyToId!!, msg.replyToText, msg.replyToSender, msg.viewOnce
                    )
                    msg.viewOnce -> gson.toJson(mapOf("_t" to "t", "text" to msg.content, "vo" to true))
                    // plain text — but never re-send an empty body
                    msg.content.isNotEmpty() -> msg.content
                    else -> continue
                }
                // Encrypting under the contact's lock keeps other holders of that lock from
                // touching the session mid-encryption.
                val envelopeHex = sessionManager.withSessionLock(contactId) {
                    encryptEnvelope(contactId, myIdentityKey, sealPayload)
                }
                val senderHint = computeSenderHint(contactId, myIdentityKey)
                api.sendSealedMessage(
                    SendSealedRequest(
                        contactId, envelopeHex, senderHint,
                        msg.selfDestructSecs, myClientId, false
                    )
                )
                Log.d(TAG, "glare re-send pre-yield ${msg.id.take(8)} (${msg.messageType}) → ${contactId.take(8)} as ${myClientId.take(8)}")
            } catch (e: Exception) {
                // A failure affects only this message; the loop goes on with the next one.
                Log.w(TAG, "glare re-send failed for ${msg.id.take(8)}: ${e.message}")
            }
        }
    }
}
