/*
 * Declares a Hilt-injected singleton that holds the API, crypto, session, storage, peer-to-peer,
 * vault, contact and queue dependencies. It also keeps in-memory bookkeeping that lasts across
 * calls. That state is a callback, a volatile chat marker and cache, a mutex, a background
 * coroutine scope, and concurrent maps and sets keyed by strings, so several coroutines or threads
 * can touch it at once.
 */
package io.sybera.qwing.data.repository

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.RatchetDecryptResult
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.OfflineQueue
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.dao.DeliveryTokenDao
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.ConversationEntity
import io.sybera.qwing.data.local.entity.DeliveryTokenEntity
import io.sybera.qwing.data.local.entity.GroupEjectedMemberEntity
import io.sybera.qwing.data.local.entity.GroupEntity
import io.sybera.qwing.data.local.entity.GroupMemberEntity
import io.sybera.qwing.data.local.entity.IssuedTokenEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.local.entity.ProcessedMessageEntity
import io.sybera.qwing.data.remote.AckRequest
import io.sybera.qwing.data.remote.AddContactRequest
import io.sybera.qwing.data.remote.GenerateTokensRequest
import io.sybera.qwing.data.remote.PendingMessageDto
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SendResponse
import io.sybera.qwing.data.remote.SendSealedRequest
import io.sybera.qwing.data.remote.SendSealedV2Request
import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.domain.model.Conversation
import io.sybera.qwing.domain.model.Group
import io.sybera.qwing.domain.model.GroupMember
import io.sybera.qwing.domain.model.Message
import io.sybera.qwing.domain.model.MessageStatus
import io.sybera.qwing.domain.model.MessageType
import io.sybera.qwing.p2p.P2PMessagingManager
import io.sybera.qwing.util.MessagePadding
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.take
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import retrofit2.HttpException

/**
 * 7 days in ms.
 */
private const val INVITE_TTL_MS = 604800000L
private const val MAX_GLARE_KEEPER_SUPPRESS = 3
private const val MAX_SESSION_SETUP_SUPPRESS = 8
private const val PROFILE_KEY_BOOTSTRAP_BASE_MS = 15000L
/**
 * 30 minutes. Attempt 8 and later hit this cap, since 15,000 shl 7 = 1,920,000 ms.
 */
private const val PROFILE_KEY_BOOTSTRAP_MAX_BACKOFF_MS = 1800000L
private const val SESSION_SETUP_GRACE_MS = 60000L
private const val TAG = "MessengerRepo"
private const val TOKEN_BOOTSTRAP_COOLDOWN_MS = 60000L

/**
 * Backoff in ms before retrying a profile-key bootstrap after [attempts] failures
 * (1 = the first retry). Exponential from [PROFILE_KEY_BOOTSTRAP_BASE_MS], capped at
 * [PROFILE_KEY_BOOTSTRAP_MAX_BACKOFF_MS]; the shift is clamped to 0..7.
 */
fun profileKeyBootstrapBackoffMs(attempts: Int): Long =
	(PROFILE_KEY_BOOTSTRAP_BASE_MS shl (attempts - 1).coerceIn(0, 7))
		.coerceAtMost(PROFILE_KEY_BOOTSTRAP_MAX_BACKOFF_MS)

/**
 * Central repository coordinating messaging.
 *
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
    private companion object {
        // Decrypt attempts per message before a failure is treated as permanent.
        const val MAX_DECRYPT_ATTEMPTS = 3
        // Maximum number of suppressed decrypt failures per sender. Beyond
        // this a run of failures is a persistent wedge, not glare.
        const val SESSION_SETUP_SUPPRESS_BUDGET = 8
        /**
         * 14 days: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms. The L suffix keeps the product a
         * Long.
         */
        private const val PROCESSED_MESSAGE_RETENTION_MS = 14L * 24 * 60 * 60 * 1000
        private const val CONTROL_WALLET_ADDRESS = "wallet"
    }

    /**
     * One shared Gson instance serialises every outgoing payload map.
     */
    private val gson = Gson()

    /** Called when a PQ media key arrives from a contact. */
    var onMediaKeyReceived: ((contactId: String, mediaKey: String) -> Unit)? = null

    /** Currently open chat — used to suppress unread count for active conversation. */
    @Volatile var openChatId: String? = null

    /**
     * Held only while one fetch runs. Because tryLock is used, a second caller returns at once
     * rather than suspending.
     */
    private val fetchMutex = Mutex()
    /**
     * Keys currently claimed by a caller. Only presence matters, since the Boolean value is never
     * read. The map is shared across coroutines, so claims go through the atomic putIfAbsent.
     */
    private val processingIncomingIds = ConcurrentHashMap<String, Boolean>()

    // Transport id of a newly stored group message -> its group id, read by the fetch pass.
    private val newGroupMessageTransportIds = ConcurrentHashMap<String, String>()

    // Background scope for fire-and-forget work. SupervisorJob so one failing
    // job doesn't cancel siblings.
    private val bgScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )
    // Contacts currently having a token bootstrap attempt in flight, and
    // per-contact cooldown deadline after failure.
    private val tokenBootstrapInFlight = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
    private val tokenBootstrapCooldownUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // Per contact: earliest elapsedRealtime at which the next profile-key bootstrap attempt may run.
    private val profileKeyBootstrapNextAt = ConcurrentHashMap<String, Long>()

    // Per contact: number of profile-key bootstrap attempts made so far.
    private val profileKeyBootstrapAttempts = ConcurrentHashMap<String, Int>()

    /**
     * Per-message decrypt-attempt counter. Keyed by pendingMessage.id so
     * a retry from another drain pass continues the same counter.
     */
    private val messageDecryptAttempts = ConcurrentHashMap<String, Int>()

    /**
     * Values are SystemClock.elapsedRealtime deadlines, so wall-clock changes do not shift them; a
     * glare-keeper suppression sets the entry to now plus 60 s.
     */
    internal val contactSessionSetupUntil = ConcurrentHashMap<String, Long>()

    /**
     * Cleared for a contact whenever one of that contact's messages decrypts successfully.
     */
    private val sessionSetupSuppressCounts = ConcurrentHashMap<String, Int>()

    /** IDs of pending-slot init blobs we set up a session from. */
    internal val sessionSetupStickyMsgIds: MutableSet<String> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())

    // One glare re-send sweep per contact per process; this is the loop guard
    // whatever the trigger.
    private val glareResentContacts = java.util.Collections.newSetFromMap(
        java.util.concurrent.ConcurrentHashMap<String, Boolean>())

    /** Contacts for which glare has been observed. */
    internal val glareObservedContacts = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())

    /**
     * Counts orphaned KEM envelopes suppressed per contact; once the count passes 3 the message is
     * released instead, and a successful decrypt resets it.
     */
    private val glareKeeperSuppressCounts = ConcurrentHashMap<String, Int>()

    /**
     * Volatile so a replaced set is visible to other threads; read alongside the persisted
     * isBlocked flag.
     */
    @Volatile
    private var blockedIdsCache: Set<String> = emptySet()

    /*
     * Holds the messaging state shared by the whole app and connects two delivery paths when it is
     * built. The offline queue gets callbacks that resend each stored envelope. The direct P2P channel
     * is tried first. If that fails, the envelope goes to the server, through sendToServer when a
     * delivery token exists or a plain sealed send otherwise. The message row is then marked SENT or
     * FAILED. Concurrent maps and sets keep per-contact bootstrap, cooldown, session-setup and glare
     * state, so callers on different threads can share it without extra locking.
     */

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
        p2pMessaging.setIncomingHandler { msg -> handleIncomingP2PMessage(msg.fromContactId, msg.ciphertext, msg.clientId) }
    }

    /*
     * Re-sends a contact's own outbound messages over the current session, at most once per contact
     * per process, and only when recent local history holds nothing from the peer. Stored messages are
     * read from the database DAO and rebuilt into a sealed payload. Each payload is encrypted inside
     * the per-contact session lock of SessionManager and posted through QwingApi with a new client id.
     */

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

    /**
     * Glare re-send. Re-sends this contact's own outbound messages that are not
     * FAILED, oldest first, each sealed on the session and sent with a fresh
     * UUID clientId.
     *
     * Nothing is re-sent if the contact was already swept, or if the recent
     * history holds any inbound message (an established chain, not a first
     * contact). A message that fails to re-send is logged and skipped.
     */
    internal suspend fun resendPreYieldOutbound(contactId: String, myIdentityKey: String) {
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
                        msg.content.orEmpty(), msg.replyToId!!, msg.replyToText, msg.replyToSender, msg.viewOnce
                    )
                    msg.viewOnce -> gson.toJson(mapOf("_t" to "t", "text" to msg.content, "vo" to true))
                    // plain text — but never re-send an empty body
                    !msg.content.isNullOrEmpty() -> msg.content
                    else -> continue
                }
                // Encrypting under the contact's lock keeps other holders of that lock from
                // touching the session mid-encryption.
                val envelopeHex = sessionManager.withSessionLock(contactId) {
                    resendPreYieldEnvelopeHex(contactId, myIdentityKey, sealPayload)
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

    /*
     * Sits between the remote API and the local Room database for contacts, messages and file
     * attachments. loadContacts pulls the server contact list into Room and mirrors the server block
     * list into memory and the database. It then re-sends contacts that exist only locally and returns
     * what Room holds. addContact writes to the server first and stores locally only after the server
     * returns an id. The observe and lookup methods only read Room, so they reflect what the write
     * methods last stored.
     */

    /**
     * Sync the contacts list from the server. New contacts are stored in Room.
     * Also syncs the server-side block list to the local cache and database.
     */
    suspend fun loadContacts(): List<Contact> {
        val resp = api.getContacts()
        // encryptedProfile is Base64-decoded only when the server sends one; otherwise it stays
        // null.
        val deleted = securePrefs.deletedContactIds
        val entities = resp.contacts.filter { it.contactId !in deleted }.map { dto ->
            ContactEntity(
                contactId = dto.contactId,
                publicKey = dto.contactPublicKey,
                addedAt = parseTimestamp(dto.addedAt),
                username = dto.username,
                encryptedProfile = dto.encryptedProfile?.let { Base64.decode(it, Base64.DEFAULT) },
                profileVersion = dto.profileVersion,
            )
        }
        db.contactDao().upsertAllFromSync(entities)
        // Runs after the upsert so conversations are created for the same entities just stored.
        ensureConversationsForContacts(entities)

        // ── Sync blocked list from server ──────────────────────────────
        try {
            val blockedResp = api.listBlocked()
            val serverBlocked = blockedResp.blocked
            // The cache is replaced wholesale, so an id dropped on the server disappears here as
            // well; if listBlocked throws, the previous cache and database state are kept.
            blockedIdsCache = serverBlocked.toSet()
            db.contactDao().syncBlockedList(serverBlocked)
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Block list sync failed: ${e.message}")
            // Non-fatal: keep the existing local state
        }

        // ── Contact reconcile ────────────────────────────────────────────
        // If this device has contacts the server doesn't know about,
        // re-register them on the server.
        try {
            // Uses ids from the earlier getContacts response rather than a fresh fetch: if Room
            // holds A and B but the server returned only A, B's publicKey is sent to addContact.
            val serverContactIds = resp.contacts.map { it.contactId }.toSet()
            // first() takes one snapshot of the Flow instead of keeping a subscription open.
            val localContacts = db.contactDao().getAll().first()
            for (local in localContacts) {
                if (local.contactId !in serverContactIds) {
                    // A failure for one contact is swallowed so the loop continues; the outer
                    // catch covers the Room read.
                    try {
                        api.addContact(AddContactRequest(local.publicKey))
                        Log.d("MessengerRepo", "Reconciled local-only contact ${local.contactId.take(8)} to server")
                    } catch (e: Exception) {
                        // Server rejected the contact; skip it
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Contact reconcile failed: ${e.message}")
        }

        // Reads Room again, so the result includes local-only contacts as well as the server ones
        // upserted above.
        return db.contactDao().getAll().first().map { it.toDomain() }
    }

    /** Add contact on the server and store locally. Returns the new contact. */
    suspend fun addContact(publicKey: String): Contact {
        // If the server call throws, nothing is inserted locally.
        val resp = api.addContact(AddContactRequest(publicKey))
        // Only id, key and local time are set here; every other field keeps its ContactEntity
        // default.
        val entity = ContactEntity(
            contactId = resp.contactId,
            publicKey = publicKey,
            addedAt = System.currentTimeMillis(),
        )
        db.contactDao().insert(entity)
        return entity.toDomain()
    }

    /** Observe contacts from Room. */
    fun observeContacts(): Flow<List<Contact>> =
        ContactsMappedFlow(db.contactDao().getAll(), this)

    // ── Messages ──────────────────────────────────────────────────────────

    /** Observe messages for a contact. */
    fun getMessages(contactId: String): Flow<List<Message>> =
        MessengerRepositoryMessagesFlow(db.messageDao().getMessages(contactId), this)

    // ── File attachments ──────────────────────────────────────────────────

    /** Update the local file URI for a message. */
    suspend fun updateFileUri(messageId: String, fileUri: String) {
        db.messageDao().updateFileUri(messageId, fileUri)
    }

    /** Get the file encryption key for a message. */
    suspend fun getFileKey(messageId: String): String? {
        // Returns null both when no message has this id and when the message has no key.
        return db.messageDao().getById(messageId)?.fileKey
    }

    suspend fun getMessageById(messageId: String): Message? {
        return db.messageDao().getById(messageId)?.toDomain()
    }

    /*
     * Sends an outgoing text message and records its delivery state in the local database. sendMessage
     * first stores the message as SENDING, then builds a payload and encrypts it under a per-contact
     * session lock. It then tries three routes in turn: a direct P2P channel, the offline queue when
     * server fallback is off, and the server. The server route tries a token-based send first and uses
     * a single sealed send otherwise. Every outcome is written back to the same row, keyed by a
     * locally generated id, and isTransientNetworkError decides whether a failure is queued for retry
     * or marked FAILED.
     */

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
        val myIdentityKey = securePrefs.dilithiumPublicKey
            ?: throw IllegalStateException("No identity key")

        // localId is the row key for every status update below. It is also the clientMessageId on
        // server sends and the id passed to P2P and the offline queue.
        val localId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // The sender's copy of a timed message starts its countdown when it is sent.
        val selfDestructAt = selfDestructSecs?.let { now }

        // Insert message as SENDING
        val pending = MessageEntity(
            id = localId,
            contactId = contactId,
            senderId = null,
            content = content,
            timestamp = now,
            isMe = true,
            status = "SENDING",
            messageType = "TEXT",
            selfDestructSecs = selfDestructSecs,
            selfDestructAt = selfDestructAt,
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
                // A KEM bootstrap envelope only sets a flag; the flag is read after the lock block
                // has returned.
                val kemBootstrap = kotlin.jvm.internal.Ref.BooleanRef()
                messageEnvelopeHex(contactId, myIdentityKey, payload, kemBootstrap)
                    .also { sessionWritten = kemBootstrap.element }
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
            if (!securePrefs.serverFallback && !sessionWritten) {
                // Only the first eight characters of the contact id are logged.
                Log.d("MessengerRepo", "P2P unavailable — queuing for ${contactId.take(8)}")
                offlineQueue.enqueue(contactId, null, sessionCiphertext, localId)
                db.messageDao().updateStatus(localId, "QUEUED")
                return toDomain(pending.copy(status = "QUEUED"))
            }

            // Send via server
            val senderHint = computeSenderHint(contactId, myIdentityKey)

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
                            recipientId = contactId,
                            messageCiphertext = sessionCiphertext,
                            hs = senderHint,
                            selfDestructSecs = selfDestructSecs,
                            clientId = localId,
                            silent = false,
                        )
                    )
                }
            } else {
                // No token yet — kick off bootstrap in the background for future sends
                bootstrapDeliveryTokenAsync(contactId)
                // Single-shot send v1 for this message
                api.sendSealedMessage(
                    SendSealedRequest(
                        recipientId = contactId,
                        messageCiphertext = sessionCiphertext,
                        hs = senderHint,
                        selfDestructSecs = selfDestructSecs,
                        clientId = localId,
                        silent = false,
                    )
                )
            }

            Log.d("MessengerRepo", "Message sent via server")
            // Persist the server id and SENT status in one transaction
            val finalEntity = pending.copy(id = sendResp.id, status = "SENT")
            // The transaction makes replaceSentMessage's writes commit or roll back together.
            db.withTransaction {
                replaceSentMessage(localId, finalEntity)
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

    /*
     * Sends a file or voice message to a contact and records it locally, so the stored row and the
     * returned Message agree on its status. The row is written as SENDING first, then the file
     * metadata is put into a JSON payload and encrypted under the contact's session lock. The sealed
     * envelope goes over an open P2P channel when possible. Otherwise it is queued offline when server
     * fallback is off, or posted to the server. Any exception after encryption that counts as a
     * transient network error queues the envelope instead of failing.
     */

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

        // The sender's copy of a timed message starts its countdown when it is sent; a null timer
        // leaves it unset.
        val selfDestructAt: Long? = selfDestructSecs?.let { now }

        val entity = MessageEntity(
            id = msgId,
            contactId = contactId,
            senderId = null,
            content = content,
            timestamp = now,
            isMe = true,
            status = "SENDING",
            messageType = msgType,
            selfDestructSecs = selfDestructSecs,
            selfDestructAt = selfDestructAt,
            forwardedFrom = forwardedFrom,
            viewOnce = viewOnce,
            fileId = fileId,
            fileName = fileName,
            fileSize = fileSize,
            fileMime = fileMime,
            fileUri = fileUri,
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
            val envelopeHex: String = sessionManager.withSessionLock(contactId) {
                // A KEM bootstrap envelope counts as a rotated session.
                val kemBootstrap = kotlin.jvm.internal.Ref.BooleanRef()
                fileMessageEnvelopeHex(contactId, myIdentityKey, filePayloadJson, kemBootstrap)
                    .also { sessionRotated = kemBootstrap.element }
            }
            // From here on the catch block can queue this exact envelope for a retry.
            sealedEnvelope = envelopeHex

            // Try P2P first for file/voice messages
            if (!sessionRotated && p2pMessaging.hasOpenChannel(contactId)) {
                // P2P is attempted only when the session did not rotate and a channel is open. If
                // sendDirect returns false, the code falls through to the queue or server path.
                val p2pSent = p2pMessaging.sendDirect(contactId, envelopeHex, msgId)
                if (p2pSent) {
                    Log.d("MessengerRepo", "File sent via P2P")
                    val cachedUri = cacheImageIfNeeded(fileMime, fileUri, fileId)
                    db.messageDao().markSentIfPending(msgId)
                    if (cachedUri != fileUri) {
                        // Re-reads the row so the cached-URI update keeps whatever status it now
                        // holds, using SENT only when the row is gone.
                        val current = db.messageDao().getById(msgId)
                        db.messageDao().insert(entity.copy(status = current?.status ?: "SENT", fileUri = cachedUri))
                    }
                    return db.messageDao().getById(msgId)?.toDomain()
                        ?: entity.copy(status = "SENT", fileUri = cachedUri).toDomain()
                }
            }

            // Queue instead of sending via the server when server fallback is disabled
            if (!securePrefs.serverFallback && !sessionRotated) {
                Log.d("MessengerRepo", "P2P unavailable — queuing file for ${contactId.take(8)}")
                // Queuing is skipped when the session rotated, so rotated sessions always take the
                // server path.
                offlineQueue.enqueue(contactId, null, envelopeHex, msgId)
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
                        sendToServer(contactId, envelopeHex, senderHint, selfDestructSecs, msgId)
                    } catch (e: Exception) {
                        Log.w("MessengerRepo", "file send v2 failed (${e.javaClass.simpleName}) — falling back to v1")
                        api.sendSealedMessage(SendSealedRequest(
                            contactId,
                            envelopeHex,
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
                        envelopeHex,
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
            val sentEntity = entity.copy(id = response.id, status = "SENT", fileUri = cachedUri)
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

    /*
     * Carries out follow-up actions on messages that already exist in the local database: retrying
     * failed sends, reacting, editing and deleting. Each action other than retry builds a small JSON
     * payload with Gson, whose "_t" key tags the action type, and sends it out first. It then mirrors
     * the change locally, either by deleting the row or by writing back a modified copy through
     * insert. Reactions are stored on a message as a JSON map from emoji to a list of reactors, and
     * "me" marks our own reaction.
     */

    /** Retry a failed message: delete the old entry and re-send. */
    suspend fun retryMessage(messageId: String): Message? {
        val entity = db.messageDao().getById(messageId) ?: return null
        // Only our own messages in FAILED status qualify, so retrying a received or already-sent
        // message returns null and leaves the row untouched.
        if (entity.status != "FAILED" || !entity.isMe) return null
        // Delete old entry
        db.messageDao().delete(messageId)
        // The old row is already gone at this point, so the result is whatever new message the
        // send call returns, or null for unknown types.
        return when (entity.messageType) {
            "TEXT" -> sendMessage(entity.contactId, entity.content.orEmpty(), entity.selfDestructSecs,
                entity.replyToId, entity.replyToText, entity.replyToSender, entity.viewOnce)
            "FILE", "VOICE" -> {
                // Missing file metadata falls back to defaults, so a record with no size is resent
                // as size 0 with a generic binary MIME type.
                val fileId = entity.fileId ?: return null
                sendFileMessage(
                    contactId = entity.contactId, content = entity.content.orEmpty(),
                    fileId = fileId, fileName = entity.fileName ?: "file",
                    fileSize = entity.fileSize ?: 0, fileMime = entity.fileMime ?: "application/octet-stream",
                    fileUri = entity.fileUri.orEmpty(), fileKey = entity.fileKey,
                    selfDestructSecs = entity.selfDestructSecs, isVoice = entity.messageType == "VOICE",
                    viewOnce = entity.viewOnce
                )
            }
            else -> null
        }
    }

    /** Toggle a reaction on a message. */
    suspend fun sendReaction(contactId: String, targetMessageId: String, emoji: String) {
        val payload = gson.toJson(mapOf("_t" to "rc", "mid" to targetMessageId, "e" to emoji))
        // Sent as a control message, NOT inserted as a regular message
        sendControlMessage(contactId, payload)
        // Update locally: toggle our reaction
        val msgs = db.messageDao().getRecentMessages(contactId, 500)
        // The target is only looked up among the contact's 500 most recent messages, so reacting
        // to an older message still sends the payload but changes nothing locally.
        val target = msgs.find { it.id == targetMessageId } ?: return
        val current = parseReactions(target.reactions)
        val myReactions = current.getOrDefault(emoji, emptyList()).toMutableList()
        // This toggles our reaction. For example, {"👍": ["bob"]} becomes ["bob","me"], and a
        // second call restores ["bob"].
        if (myReactions.contains("me")) myReactions.remove("me") else myReactions.add("me")
        val updated = current.toMutableMap()
        // An emoji whose list becomes empty is dropped from the map, so toggling off a lone ["me"]
        // removes the key entirely.
        if (myReactions.isEmpty()) updated.remove(emoji) else updated[emoji] = myReactions
        // Insert is used to overwrite the existing row with the updated copy.
        db.messageDao().insert(target.copy(reactions = gson.toJson(updated)))
    }

    /** Edit a message: sends an edit control message and updates the local copy. */
    suspend fun sendEdit(contactId: String, messageId: String, newText: String) {
        val payload = gson.toJson(mapOf("_t" to "e", "mid" to messageId, "text" to newText))
        sendControlMessage(contactId, payload)
        // Update the local copy and mark it as edited
        val msgs = db.messageDao().getRecentMessages(contactId, 500)
        val target = msgs.find { it.id == messageId } ?: return
        // The edited flag is set locally alongside the new text, after the control message has
        // been sent.
        db.messageDao().insert(target.copy(content = newText, edited = true))
    }

    /** Delete a message for everyone. */
    suspend fun sendDeleteForEveryone(contactId: String, messageId: String) {
        val payload = gson.toJson(mapOf("_t" to "d", "mid" to messageId))
        sendControlMessage(contactId, payload)
        // Delete locally
        db.messageDao().delete(messageId)
    }

    /**
     * React to a group message. Sends a reaction control payload tagged with the group id
     * to every other member, then toggles our reaction on the local copy of the message.
     *
     * Not inserted as a regular message.
     */
    suspend fun reactToGroupMessage(groupId: String, messageId: String, emoji: String) {
        // Our own id is needed to exclude ourselves from the fan-out, so without it nothing is
        // sent or updated.
        val userId = securePrefs.userId ?: run {
            Log.e("MessengerRepo", "reactToGroupMessage: no userId — abort")
            return
        }
        val payload = gson.toJson(mapOf("_t" to "rc", "gid" to groupId, "mid" to messageId, "e" to emoji))
        // Every group member except ourselves receives the same payload, and "gid" lets receivers
        // tell group reactions apart from direct ones.
        val members = db.groupDao().getMembers(groupId).map { it.contactId }.filter { it != userId }
        fanOutToMembers(members, payload)

        // Update our local reactions map on the target message if it belongs to this group
        val target = db.messageDao().getById(messageId) ?: return
        // The message's contactId must equal the group id, so a message id that belongs to another
        // chat is never modified here.
        if (target.contactId != groupId) return
        val current = parseReactions(target.reactions)
        val myReactions = current.getOrDefault(emoji, emptyList()).toMutableList()
        if (myReactions.contains("me")) myReactions.remove("me") else myReactions.add("me")
        val updated = current.toMutableMap()
        if (myReactions.isEmpty()) updated.remove(emoji) else updated[emoji] = myReactions
        db.messageDao().insert(target.copy(reactions = gson.toJson(updated)))
    }

    /*
     * Applies edits, deletions and renames to group chats, both locally and by sending JSON payloads
     * to the other members. Each operation first reads the user id from SecurePrefs and, if it is
     * missing, logs and returns without any change. Otherwise it builds a Gson map tagged by "_t" with
     * the group id under "gid", and hands it to fanOutToMembers with the member list minus our own id.
     * Edit and delete send before touching the local database, while rename writes locally first and
     * sends last.
     */

    // ── Group operations ──────────────────────────────────────────────────────

    /**
     * Edits a group message.
     * Sends an "e" payload to all other group members, then updates the local
     * Room entry if it is one of our own messages in this group.
     */
    suspend fun editGroupMessage(groupId: String, messageId: String, newText: String) {
        val myId = securePrefs.userId ?: run {
            Log.e("MessengerRepo", "editGroupMessage: no userId — abort")
            return
        }
        // Send edit event to all members
        val editPayload = gson.toJson(mapOf(
            "_t"  to "e",
            "gid" to groupId,
            "mid" to messageId,
            "text" to newText,
        ))
        // Removing our own id keeps the payload from being sent back to ourselves; a group whose
        // only member is us yields an empty list.
        val otherMembers = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }
        fanOutToMembers(otherMembers, editPayload)

        // Update local DB
        val existing = db.messageDao().getById(messageId) ?: return
        // The edit has already been sent by this point, so a message from another chat or from
        // someone else is still edited for others but left unchanged here.
        if (existing.contactId != groupId || !existing.isMe) return
        // copy keeps every other field, so only the text and the edited flag change.
        val updated = existing.copy(content = newText, edited = true)
        db.messageDao().insert(updated)
    }

    /**
     * Deletes a group message for everyone.
     * Sends a "d" payload to all other group members, then removes it from the
     * local DB and refreshes the conversation preview.
     */
    suspend fun deleteGroupMessage(groupId: String, messageId: String) {
        val myId = securePrefs.userId ?: run {
            Log.e("MessengerRepo", "deleteGroupMessage: no userId — abort")
            return
        }
        val delPayload = gson.toJson(mapOf(
            "_t"  to "d",
            "gid" to groupId,
            "mid" to messageId,
        ))
        val otherMembers = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }
        fanOutToMembers(otherMembers, delPayload)

        // Unlike edit, the local delete does not check ownership or group.
        db.messageDao().delete(messageId)
        refreshConversationPreview(groupId)
    }

    /**
     * Renames a group and notifies all other members.
     * Updates the local DB and fans out a "grename" payload.
     */
    suspend fun renameGroup(groupId: String, newName: String) {
        val trimmed = newName.trim()
        // A name such as "  " trims to empty, so nothing is stored or sent.
        if (trimmed.isEmpty()) return
        val myId = securePrefs.userId ?: run {
            Log.e("MessengerRepo", "renameGroup: no userId")
            return
        }
        // An unknown group id returns before any write or send.
        val groupEntity = db.groupDao().getById(groupId) ?: return
        db.groupDao().upsert(groupEntity.copy(name = trimmed))
        upsertGroupConversation(groupId, trimmed, System.currentTimeMillis())

        val renamePayload = gson.toJson(mapOf(
            "_t"   to "grename",
            "gid"  to groupId,
            "name" to trimmed,
        ))
        val otherMembers = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }
        fanOutToMembers(otherMembers, renamePayload)
    }

    /*
     * Keeps a group's avatar and membership in the local database and announces changes to members as
     * Gson-encoded string maps tagged by "_t". setGroupAvatar stores any photo under
     * filesDir/group-avatars, updates the group row and sends a "gavatar" payload to every member but
     * the local user. addGroupMembers inserts only new contacts, sends the full roster as "gadd", then
     * has sendCurrentGroupAvatarTo rebuild the avatar payload from the stored row and photo file for
     * the newcomers alone. Both public methods return silently without a stored user id or an existing
     * group.
     */

    /**
     * Sets or clears the group avatar (emoji, color, photo) and broadcasts it
     * to all other group members.
     */
    suspend fun setGroupAvatar(groupId: String, emoji: String?, color: String?, photoJpeg: ByteArray? = null) {
        val myId = securePrefs.userId ?: run {
            Log.e("MessengerRepo", "setGroupAvatar: no userId"); return
        }
        // An unknown group id ends the call before any file is touched or message sent.
        val group = db.groupDao().getById(groupId) ?: return

        // Photo is persisted to disk so it can be re-sent as bytes to members
        // added later.
        val photoUrl = persistGroupAvatarPhoto(photoJpeg, groupId)

        // Because avatarUrl always takes persistGroupAvatarPhoto's result, a call without a photo
        // deletes any stored photo and clears the URL.
        val updated = group.copy(
            avatarEmoji = if (photoJpeg != null) null else emoji,  // photo wins, clear emoji
            avatarColor = color,
            avatarUrl = photoUrl
        )
        db.groupDao().upsert(updated)

        val payload = mutableMapOf<String, String>(
            "_t" to "gavatar",
            "gid" to groupId
        ).apply {
            // The emoji is dropped whenever a photo is sent, matching the row update above, so
            // emoji plus photo yields only "gph" (and "gcol" if set); empty strings are never put.
            if (photoJpeg == null) emoji?.takeIf { it.isNotEmpty() }?.let { put("gem", it) }
            color?.takeIf { it.isNotEmpty() }?.let { put("gcol", it) }
            // Photo bytes travel as Base64 without line breaks.
            if (photoJpeg != null) put("gph", Base64.encodeToString(photoJpeg, Base64.NO_WRAP))
        }
        val json = gson.toJson(payload)
        // The local user is filtered out so the sender does not message itself.
        val members = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }
        fanOutToMembers(members, json)
    }

    /**
     * Re-sends the avatar currently stored for the group to the supplied
     * recipients only.
     */
    private suspend fun sendCurrentGroupAvatarTo(groupId: String, recipientIds: List<String>) {
        // Checked first so no database read or file read happens for an empty recipient list.
        if (recipientIds.isEmpty()) return
        val group = db.groupDao().getById(groupId) ?: return

        // Reconstruct the same _t:"gavatar" payload setGroupAvatar would have
        // sent. When an avatar URL is set, the cached photo is read back from
        // the group-avatars directory.
        val photoBytes = if (group.avatarUrl != null) {
            // Must match the name rule in persistGroupAvatarPhoto; for example "a/b:c" maps to
            // a_b_c.jpg in both places.
            val safeId = groupId.replace('/', '_').replace(':', '_')
            val photoFile = File(File(appContext.filesDir, "group-avatars"), "$safeId.jpg")
            // A missing or unreadable file becomes null, so the payload falls back to emoji and
            // color, or nothing is sent if both are empty.
            if (photoFile.exists()) try { photoFile.readBytes() } catch (_: Exception) { null } else null
        } else null

        // Nothing to send without any avatar content.
        if (group.avatarEmoji.isNullOrEmpty() && group.avatarColor.isNullOrEmpty() && photoBytes == null) {
            return
        }
        val payload = mutableMapOf<String, String>(
            "_t" to "gavatar",
            "gid" to groupId
        ).apply {
            // Same field rules as setGroupAvatar: photo suppresses the emoji and empty values are
            // left out.
            if (photoBytes == null) group.avatarEmoji?.takeIf { it.isNotEmpty() }?.let { put("gem", it) }
            group.avatarColor?.takeIf { it.isNotEmpty() }?.let { put("gcol", it) }
            if (photoBytes != null) put("gph", Base64.encodeToString(photoBytes, Base64.NO_WRAP))
        }
        val json = gson.toJson(payload)
        fanOutToMembers(recipientIds, json)
    }

    /**
     * Writes the avatar photo to disk and returns its `file://` URI, or `null`
     * when the caller passed `jpeg == null` (which deletes the stored photo)
     * or the write failed.
     */
    private fun persistGroupAvatarPhoto(
        jpeg: ByteArray?,
        groupId: String
    ): String? {
        val dir = File(appContext.filesDir, "group-avatars")
        // Slashes and colons become underscores so the id forms a single file name inside the
        // directory.
        val safeId = groupId.replace('/', '_').replace(':', '_')
        val target = File(dir, "$safeId.jpg")

        if (jpeg == null) {
            // Deleting a file that does not exist is harmless here; the null result clears the
            // group's avatarUrl.
            target.delete()
            return null
        }

        return try {
            // Creates group-avatars on first use; any write exception is logged and yields null,
            // leaving the row with no URL.
            dir.mkdirs()
            target.writeBytes(jpeg)
            Uri.fromFile(target).toString()
        } catch (e: Exception) {
            Log.e("MessengerRepo", "persistGroupAvatarPhoto failed: ${e.message}")
            null
        }
    }

    /**
     * Adds members to an existing group.
     *
     * Contacts already in the group and the local user are skipped. The full roster
     * (existing members + new members + local user) is re-broadcast via `_t:"gadd"` to
     * everyone except the local user, and the new members are then sent the current
     * group avatar.
     */
    suspend fun addGroupMembers(groupId: String, newMemberContactIds: List<String>) {
        val myId = securePrefs.userId ?: run {
            Log.e("MessengerRepo", "addGroupMembers: no userId"); return
        }
        val group = db.groupDao().getById(groupId) ?: return

        val now = System.currentTimeMillis()
        val existingMembers = db.groupDao().getMembers(groupId)
        val existingIds = existingMembers.map { it.contactId }
        // Example: existing [A, B], local user M, input [B, C, C, M] gives toAdd [C]; duplicates
        // and the local user are dropped.
        val toAdd = newMemberContactIds
            .filter { it !in existingIds && it != myId }
            .distinct()
        // Nothing is written or sent when every requested contact is already present.
        if (toAdd.isEmpty()) return

        // A re-added contact is removed from the ejected list before being inserted.
        for (cid in toAdd) {
            // Each new contact joins with role "member" and the same timestamp.
            db.groupDao().clearEjectedMember(groupId, cid)
            db.groupDao().insertMember(
                GroupMemberEntity(groupId, cid, "member", now)
            )
        }

        // With the example above, recipients is [A, B, C, M]; the local user is listed in the
        // roster but never messaged.
        val recipients = (existingIds + toAdd + myId).distinct()
        // The join-approval flag defaults to false when the group has no stored setting.
        val payload = gson.toJson(mapOf(
            "_t" to "gadd",
            "gid" to groupId,
            "name" to group.name,
            "members" to recipients,
            "createdBy" to group.createdBy,
            "createdAt" to group.createdAt,
            "ja" to (securePrefs.groupJoinApproval[groupId] ?: false)
        ))

        // Existing members learn the new roster and new members receive the whole group definition
        // in one message.
        fanOutToMembers(recipients.filter { it != myId }, payload)

        // Send the current group avatar to the new members only.
        sendCurrentGroupAvatarTo(groupId, toAdd)
    }

    /*
     * Manages group membership and invite links on top of the local database, secure preferences and
     * the crypto provider. Membership changes and invite acceptance are announced to other users as
     * small JSON control payloads tagged by a "_t" field and sent through fanOutToMembers or
     * sendControlMessage. Invite links carry a GSON-serialized GroupInviteWire in base64url form, and
     * encodeGroupInviteLink and decodeGroupInviteLink are inverses over the "qwing:gi:" prefix.
     * Operations that need our identity read the user id or Dilithium public key from securePrefs
     * first and fail before touching any state when it is missing.
     */
    /*
     * One shared instance, so every caller works against the same database, preferences and contact
     * repository.
     */

    // ── Group Management ──────────────────────────────────────────────────────

    /** Remove [memberContactId] from [groupId]. Only the group creator may do this. */
    suspend fun removeGroupMember(groupId: String, memberContactId: String) {
        val myId  = securePrefs.userId ?: throw IllegalStateException("removeGroupMember: no userId")
        val group = db.groupDao().getById(groupId) ?: throw IllegalStateException("removeGroupMember: unknown group")
        // The creator check runs before any write, so a non-creator call leaves membership and
        // ejection records untouched.
        if (group.createdBy != myId) throw IllegalStateException("Only the group creator can remove members")

        // Members are read before deleteMember, so the removed contact is still among the
        // recipients and receives the "grem" notice about itself.
        val allMembers = db.groupDao().getMembers(groupId).map { it.contactId }
        val recipients = allMembers.filter { it != myId }
        // The member row is deleted and then the ejection is recorded with the current time, so
        // the record exists even though the member row is gone.
        db.groupDao().deleteMember(groupId, memberContactId)
        // Record the ejection with the current time.
        db.groupDao().insertEjectedMember(
            GroupEjectedMemberEntity(groupId, memberContactId, System.currentTimeMillis())
        )

        val payload = gson.toJson(mapOf("_t" to "grem", "gid" to groupId, "member" to memberContactId))
        // With members A, B and ourselves and B removed, the payload goes to A and B.
        fanOutToMembers(recipients, payload)
    }

    suspend fun leaveGroup(groupId: String) {
        // Unlike removeGroupMember, a missing user id is logged and the call returns without
        // sending anything or purging.
        val myId = securePrefs.userId ?: run {
            Log.e(TAG, "leaveGroup: no userId")
            return
        }
        val members = db.groupDao().getMembers(groupId).map { it.contactId }
        val recipients = members.filter { it != myId }

        val payload = gson.toJson(mapOf("_t" to "gleave", "gid" to groupId))
        fanOutToMembers(recipients, payload)
        // Purging comes last, after recipients were taken from the member list and the "gleave"
        // notice was sent.
        purgeGroupLocally(groupId)
    }

    // ── Group invite links ────────────────────────────────────────────────────

    /** Base64url (no padding, no line breaks) of [bytes]. */
    private fun base64UrlEncode(bytes: ByteArray): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Inverse of [base64UrlEncode]. Throws [IllegalArgumentException] on bad input. */
    private fun base64UrlDecode(s: String): ByteArray =
        java.util.Base64.getDecoder().decode(
            s.replace('-', '+').replace('_', '/')
        )

    /**
     * Serialize [invite] into a link token of the form
     * `qwing:gi:<base64url(JSON)>`.
     */
    fun encodeGroupInviteLink(invite: GroupInvite): String {
        // Fields map in order to version, inviter hash, group id, name and timestamp.
        val wire = gson.toJson(GroupInviteWire(invite.version, invite.inviterHash, invite.groupId, invite.groupName, invite.ts))
        return "qwing:gi:${base64UrlEncode(wire.toByteArray(Charsets.UTF_8))}"
    }

    /**
     * Parse a `qwing:gi:<base64url>` token back into a [GroupInvite].
     * Returns null on any malformed/unparseable input (never throws).
     */
    fun decodeGroupInviteLink(link: String): GroupInvite? {
        // A link without the exact prefix is rejected before any decoding.
        if (!link.startsWith("qwing:gi:")) return null
        return try {
            // Reverses the URL alphabet so the standard decoder accepts it; a bad character throws
            // IllegalArgumentException, which the catch below turns into null.
            val json = base64UrlDecode(link.removePrefix("qwing:gi:")).toString(Charsets.UTF_8)
            val wire = gson.fromJson(json, GroupInviteWire::class.java) ?: return null
            // Inviter hash and group id are required, and a null or blank value for either yields
            // null, while a missing name becomes an empty string.
            val inviterHash = wire.ih ?: return null
            val groupId = wire.g ?: return null
            if (inviterHash.isBlank() || groupId.isBlank()) return null
            GroupInvite(
                version = wire.v,
                inviterHash = inviterHash,
                groupId = groupId,
                groupName = wire.n ?: "",
                ts = wire.ts
            )
        } catch (e: Exception) {
            // Every decode or JSON failure ends here, so callers only ever see null, never an
            // exception.
            Log.w(TAG, "decodeGroupInviteLink: invalid link — ${e.message}")
            null
        }
    }

    /**
     * generateGroupInviteLink(groupId) → String
     *
     * Produces a `qwing:gi:<base64url>` link for [groupId].
     * Throws [IllegalStateException] if the identity key or group are unavailable.
     */
    suspend fun generateGroupInviteLink(groupId: String): String {
        val pubKey   = securePrefs.dilithiumPublicKey ?: throw IllegalStateException("generateGroupInviteLink: no identity key")
        // The inviter is identified by the SHA-256 of our Dilithium public key, the same value
        // that acceptGroupInvite passes to lookupByHash.
        val myHash   = crypto.sha256(pubKey)
        val group    = db.groupDao().getById(groupId) ?: throw IllegalStateException("generateGroupInviteLink: unknown group")
        val ts       = System.currentTimeMillis()
        // The ts is kept, so that a gjoin is honoured only with a ts minted here.
        securePrefs.groupInvitesIssued = securePrefs.groupInvitesIssued + "$groupId:$ts"
        return encodeGroupInviteLink(
            GroupInvite(
                version     = 1,
                inviterHash = myHash,
                groupId     = groupId,
                groupName   = group.name,
                ts          = ts
            )
        )
    }

    /**
     * revokeGroupInviteLinks(groupId)
     *
     * Records the current timestamp as the cutoff before which invite links
     * for [groupId] count as revoked.
     */
    fun revokeGroupInviteLinks(groupId: String) {
        // Only the cutoff time is stored per group; no link is changed, so links are checked
        // against their ts field.
        securePrefs.setGroupInvitesRevokedBefore(groupId, System.currentTimeMillis())
    }

    /**
     * acceptGroupInvite(inviterHash, groupId, name, ts)
     *
     * If the inviter is not yet a known contact, adds them and sends our profile
     * key. Then sends a `gjoin` control message to the inviter.
     */
    suspend fun acceptGroupInvite(
        inviterHash: String,
        groupId: String,
        @Suppress("UNUSED_PARAMETER") name: String,
        ts: Long
    ) {
        // 1. Ensure inviter is a contact — add if not.
        val response = contactRepo.lookupByHash(inviterHash)
        // The id from the lookup response decides whether the inviter is already known locally.
        val contactId = response.id
        val existing = db.contactDao().getById(contactId)
        if (existing == null) {
            contactRepo.addContact(response.publicKey, response.username)
            // Send our profile key to the new contact.
            try { sendProfileKey(contactId) } catch (e: Exception) {
                // A failed profile-key exchange is logged with only the first 8 characters of the
                // id and does not stop the "gjoin" message.
                Log.w(TAG, "acceptGroupInvite: profile exchange failed for ${contactId.take(8)}: ${e.message}")
            }
        }

        // 2. Send gjoin control message to the inviter.
        val payload = gson.toJson(mapOf("_t" to "gjoin", "gid" to groupId, "ts" to ts))
        // The invite's ts is echoed back so the inviter can compare it with any revocation cutoff.
        sendControlMessage(contactId, payload)
        Log.d(TAG, "acceptGroupInvite: sent gjoin for ${groupId.take(10)} to ${contactId.take(8)}")
    }

    /**
     * setGroupJoinApproval(groupId, needsApproval) → Unit
     *
     * Updates the group's join-approval policy locally and broadcasts the
     * group settings to its members.
     */
    suspend fun setGroupJoinApproval(groupId: String, needsApproval: Boolean) {
        securePrefs.setGroupJoinApproval(groupId, needsApproval)
        // The policy is stored before broadcasting, so the broadcast sees the new value.
        broadcastGroupSettings(groupId)
    }

    /**
     * Broadcast the FULL group membership and settings to all members other than
     * self. Recipients merge the roster they receive into their own group_members.
     */
    suspend fun broadcastGroupSettings(groupId: String) {
        val myId = securePrefs.userId ?: run { Log.e(TAG, "broadcastGroupSettings: no userId"); return }
        val group = db.groupDao().getById(groupId) ?: return
        val members = db.groupDao().getMembers(groupId).map { it.contactId }
        val joinApproval = securePrefs.groupJoinApproval[groupId] ?: false
        val payload = mapOf(
            "_t" to "gadd",
            "gid" to groupId,
            "name" to group.name,
            "members" to members.distinct(),
            "createdBy" to group.createdBy,
            "createdAt" to group.createdAt,
            "ja" to joinApproval,
        )
        val json = gson.toJson(payload)
        // Fan out to every member except self.
        val recipients = members.filter { it != myId }
        fanOutToMembers(recipients, json)
    }

    /** Pending join requests for a group, read from SecurePrefs. */
    fun pendingJoinRequests(groupId: String): List<SecurePrefs.PendingJoin> =
        securePrefs.groupPendingJoinRequests[groupId].orEmpty()

    fun groupJoinApprovalEnabled(groupId: String): Boolean =
        securePrefs.groupJoinApproval[groupId] ?: false

    /** Approve a pending join request: adds the joiner to the group and drops
     *  the pending request. */
    suspend fun approveJoinRequest(groupId: String, joinerId: String) {
        addGroupMembers(groupId, listOf(joinerId))
        removePendingJoin(groupId, joinerId)
    }

    /** Drop a pending join request without adding the joiner. */
    fun rejectJoinRequest(groupId: String, joinerId: String) {
        removePendingJoin(groupId, joinerId)
    }

    private fun removePendingJoin(groupId: String, joinerId: String) {
        val current = securePrefs.groupPendingJoinRequests
        val remaining = current[groupId].orEmpty().filterNot { it.joinerId == joinerId }
        securePrefs.groupPendingJoinRequests = if (remaining.isEmpty()) {
            current - groupId
        } else {
            current + (groupId to remaining)
        }
    }

    /**
     * Resolve the best display name for a contactId. The first non-null,
     * non-blank value wins:
     *   1. the resolved profile's display name
     *   2. ContactEntity.username
     *   3. ConversationEntity.contactName, unless it is just the id prefix
     *   4. the first 8 characters of the contactId
     * Our own id resolves to "You".
     */
    suspend fun resolveDisplayName(contactId: String): String {
        if (contactId == securePrefs.userId) return "You"
        db.contactDao().getById(contactId)?.let { contact ->
            resolveProfile(contact).displayName?.takeIf { it.isNotBlank() }?.let { return it }
            // Fall back to the contact's username.
            contact.username?.takeIf { it.isNotBlank() }?.let { return it }
        }
        val conv = db.conversationDao().getById(contactId)
        conv?.contactName?.takeIf { it.isNotBlank() && it != contactId.take(8) }?.let { return it }
        return contactId.take(8)
    }

    /**
     * Inbound handler for `_t="gjoin"` — a contact asking to be added to a group.
     * - Ignore if the group is unknown or we are not a member of it.
     * - Drop if the invite `ts` is missing, was not minted here, or is older than seven days.
     * - Drop if the invite predates the group's invite revocation baseline.
     * - Drop if the joiner was ejected from the group.
     * - If join approval is on for the group: queue as pending; it can be
     *   approved via [approveJoinRequest].
     * - Otherwise: add the joiner directly via addGroupMembers.
     */
    private suspend fun handleGroupJoin(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val inviteTs = parsed.inviteTs ?: run {
            Log.w(TAG, "gjoin missing ts — drop"); return
        }
        val joinerId = senderContactId
        val myId = securePrefs.userId

        // We can't admit someone to a group we don't recognize.
        if (db.groupDao().getById(groupId) == null) {
            Log.w(TAG, "gjoin for unknown group ${groupId.take(10)} — ignore"); return
        }
        // We must be a member ourselves to act on someone else's request.
        val currentMembers = db.groupDao().getMembers(groupId).map { it.contactId }
        if (myId == null || myId !in currentMembers) {
            Log.w(TAG, "gjoin but I'm not a member of ${groupId.take(10)} — ignore"); return
        }

        // The joiner chooses the ts it sends, so only the ts of a link minted here is taken.
        if ("$groupId:$inviteTs" !in securePrefs.groupInvitesIssued) {
            Log.w(TAG, "gjoin with an invite not minted here for ${groupId.take(10)} — drop"); return
        }
        // Replay guard: reject anything older than 604800s wall-clock-now.
        val nowMs = System.currentTimeMillis()
        if (nowMs - inviteTs > INVITE_TTL_MS) {
            Log.w(TAG, "gjoin expired (age=${nowMs - inviteTs}ms) for ${groupId.take(10)} — drop"); return
        }
        // Invites minted before the group's revocation baseline are no longer valid.
        val revokeBefore = securePrefs.groupInvitesRevokedBefore[groupId] ?: 0L
        if (inviteTs < revokeBefore) {
            Log.w(TAG, "gjoin predates revocation for ${groupId.take(10)} — drop"); return
        }
        // Eject-veto: an ejected member can't rejoin through an invite.
        if (db.groupDao().isEjected(groupId, joinerId) > 0) {
            Log.w(TAG, "gjoin from ejected member ${joinerId.take(8)} on ${groupId.take(10)} — drop"); return
        }

        val needsApproval = securePrefs.groupJoinApproval[groupId] ?: false
        if (needsApproval) {
            val cur = securePrefs.groupPendingJoinRequests
            val existing = cur[groupId].orEmpty()
            if (existing.none { it.joinerId == joinerId }) {
                val entry = SecurePrefs.PendingJoin(
                    joinerId = joinerId,
                    ts = nowMs,
                )
                securePrefs.groupPendingJoinRequests = cur + (groupId to (existing + entry))
                Log.d(TAG, "gjoin queued for approval — ${joinerId.take(8)} on ${groupId.take(10)}")
            }
            return
        }
        // Open mode: add directly.
        addGroupMembers(groupId, listOf(joinerId))
        Log.d(TAG, "gjoin accepted (open) — added ${joinerId.take(8)} to ${groupId.take(10)}")
    }

    // ── Media Key Exchange ──

    /** Send the encryption key for a media attachment to a contact. */
    suspend fun sendMediaKey(contactId: String, mediaKeyHex: String) {
        val payload = gson.toJson(mapOf("_t" to "mk", "key" to mediaKeyHex))
        sendControlMessage(contactId, payload)
    }

    // ── Delivery Receipts ──

    suspend fun sendDeliveryReceipt(contactId: String, messageId: String, status: String) {
        val payload = gson.toJson(mapOf("_t" to "dr", "mid" to messageId, "s" to status))
        sendControlMessage(contactId, payload)
    }

    /*
     * Sends forwarded messages and creates groups, recording both in the local database. sendForward
     * encrypts a JSON envelope under the contact's session lock. It tries a direct P2P channel first,
     * then either queues offline or posts to the server, depending on the serverFallback preference.
     * createGroup writes the group, its members and its conversation locally, then sends a gnew
     * payload to every other member.
     */

    /**
     * Forward [text] to [contactId]. The original sender is embedded in the encrypted envelope
     * so the recipient can see who originally sent the message.
     */
    suspend fun sendForward(
        contactId: String,
        text: String,
        originalSender: String,
    ) {
        // The envelope is tagged "fw" and carries the original sender alongside the text, all
        // inside the ciphertext.
        val envelopeJson = gson.toJson(mapOf("_t" to "fw", "text" to text, "from" to originalSender))
        val myIdentityKey = securePrefs.dilithiumPublicKey ?: throw IllegalStateException("No identity key")
        val now = System.currentTimeMillis()
        // This is a var because the server path replaces it with the server-assigned id, which
        // then keys the stored row.
        var messageId = UUID.randomUUID().toString()
        if (securePrefs.serverFallback) ensureDeliveryToken(contactId)

        // Encryption runs under a per-contact lock, so encryptions for the same contact are
        // serialized.
        val encrypted = sessionManager.withSessionLock(contactId) {
            forwardEnvelopeHex(contactId, myIdentityKey, envelopeJson)
        }
        // sendDirect is attempted only when a channel is already open, and p2pSent is false if
        // either check fails.
        val p2pSent = p2pMessaging.hasOpenChannel(contactId) && p2pMessaging.sendDirect(contactId, encrypted, messageId)
        if (!p2pSent) {
            if (!securePrefs.serverFallback) { offlineQueue.enqueue(contactId, null, encrypted, messageId) }
            else {
                val senderHint = computeSenderHint(contactId, myIdentityKey)
                // The server assigns the id the message is stored under.
                messageId = sendToServer(contactId, encrypted, senderHint, clientId = messageId).id
            }
        }
        // If P2P fails with fallback off, the status is QUEUED; if P2P fails with fallback on, it
        // is SENT after the server post; if P2P succeeds, it is SENT.
        val status = if (!p2pSent && !securePrefs.serverFallback) "QUEUED" else "SENT"
        // Stores the plaintext text rather than the envelope, marks it outgoing, and records the
        // original sender.
        db.messageDao().insert(MessageEntity(messageId, contactId, null, text, now, true, status, "TEXT", forwardedFrom = originalSender))
        updateConversation(contactId, "Forwarded: $text", now, false)
    }

    // ─── Groups ──────────────────────────────────────────────────────────────

    /**
     * Create a new group locally and broadcast its definition (gnew) to each other member.
     */
    suspend fun createGroup(name: String, memberContactIds: List<String>, joinApproval: Boolean = false): Group {
        // Throws before anything is written, so a missing id leaves no partial group.
        val myId = securePrefs.userId ?: throw IllegalStateException("No user id — cannot create group")
        val groupId = "g:${UUID.randomUUID()}"
        val now = System.currentTimeMillis()
        // For example, members [me, A, A, B] give others [A, B].
        val others = memberContactIds.filter { it != myId }.distinct()
        db.groupDao().upsert(GroupEntity(groupId = groupId, name = name, createdBy = myId, createdAt = now))
        // The creator is always stored as admin, and everyone else as member.
        db.groupDao().insertMember(GroupMemberEntity(groupId, myId, "admin", now))
        if (others.isNotEmpty()) {
            db.groupDao().insertMembers(others.map { GroupMemberEntity(groupId, it, "member", now) })
        }
        upsertGroupConversation(groupId, name, now)
        updateConversation(groupId, name, now, false, false)
        securePrefs.setGroupJoinApproval(groupId, joinApproval)
        // For the example above, fullMembers is [A, B, me], so recipients learn the complete
        // roster.
        val fullMembers = (others + myId).distinct()
        val payload = gson.toJson(mapOf("_t" to "gnew", "gid" to groupId, "name" to name, "members" to fullMembers, "createdBy" to myId, "createdAt" to now, "ja" to joinApproval))
        // Only the others receive the payload; the creator's copy already exists locally.
        fanOutToMembers(others, payload)
        return Group(groupId = groupId, name = name, createdBy = myId, createdAt = now)
    }

    /*
     * Keeps local group-messaging state in step with the network. Sending writes the message and
     * conversation row locally first, then serializes a "gm" payload and fans it out to every other
     * member. Incoming group controls (creation and rename) update the group row, its member list and
     * the conversation entry, which shares the group id as its key. Both paths read the current user
     * id from secure preferences and the member list from the group DAO, so membership must be stored
     * before a send can reach anyone.
     */

    // ── Group operations ───────────────────────────────────────────────────────

    /**
     * Sends a text message to every member of [groupId].
     * The message is stored once locally (contactId = groupId) and then
     * delivered to each other member individually with a structured
     * payload {"_t":"gm","gid":"<groupId>","gmid":"<msgUuid>","text":"..."}
     * plus an optional "rt" reply block.
     */
    suspend fun sendGroupMessage(
        groupId: String,
        content: String,
        replyToId: String? = null,
        replyToText: String? = null,
        replyToSender: String? = null,
    ): Message {
        // Throws before anything is written, so a missing user id never leaves a local row behind.
        val myId = securePrefs.userId ?: throw IllegalStateException("No user id — cannot send group message")
        val msgId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        // 1. Store locally immediately so the UI shows it.
        val localMsg = MessageEntity(
            id = msgId,
            contactId = groupId,          // groupId == conversationId
            senderId = null,
            content = content,
            timestamp = now,
            isMe = true,
            status = "SENT",
            messageType = "TEXT",
            replyToId = replyToId,
            replyToText = replyToText,
            replyToSender = replyToSender,
        )
        db.messageDao().insert(localMsg)
        // The message is outgoing, so the unread count is not raised.
        updateConversation(groupId, content, now, incrementUnread = false, wakeFromHidden = false)

        // 2. Build structured group message payload.
        val payload = gson.toJson(
            buildMap<String, Any?> {
                put("_t", "gm")
                put("gid", groupId)
                put("gmid", msgId)
                put("text", content)
                // The reply block is added only when replyToId is set; a missing text or sender
                // becomes "", so "t" and "s" are always strings.
                if (replyToId != null) put("rt", mapOf("id" to replyToId, "t" to (replyToText ?: ""), "s" to (replyToSender ?: "")))
            }
        )

        // 3. Fan-out: deliver to each member except myself.
        val members = db.groupDao().getMembers(groupId)
            .map { it.contactId }
            .filter { it != myId }

        fanOutToMembers(members, payload)

        // The result is built from the local row, so it is the same whatever happens during
        // fan-out.
        return toDomain(localMsg)
    }

    /**
     * Updates (or creates) the conversation entry for a group.
     * Ensures the group appears in the conversation list.
     */
    private suspend fun upsertGroupConversation(groupId: String, name: String, timestamp: Long) {
        // A new entry gets the given timestamp; an existing one keeps its lastMessage and
        // timestamp, and only its alias is replaced.
        val existing = db.conversationDao().getById(groupId)
            ?: ConversationEntity(contactId = groupId, contactName = name, lastMessage = null, lastMessageTime = timestamp)
        db.conversationDao().upsert(existing.copy(contactName = name))
    }

    /**
     * Handles an incoming gnew control message:
     * creates the local group record, membership and conversation for a group
     * that is not known yet. A gnew for an already known group is dropped.
     */
    private suspend fun handleGroupCreate(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val groupName = parsed.groupName ?: return

        // Whether a group is known is decided by the group table alone, not by the conversation
        // list.
        val isExisting = db.groupDao().getById(groupId) != null
        if (isExisting) {
            // SECURITY: a replayed gnew must not let its sender take over an
            // existing group as admin, so it is ignored entirely.
            Log.w("MessengerRepo", "gnew for existing group ${groupId.take(10)} from ${senderContactId.take(8)} — drop (replay/takeover)")
            return
        }
        // With no creation time in the payload, the current time is used, and it also becomes
        // every member's joinedAt.
        val createdAt = parsed.groupCreatedAt ?: System.currentTimeMillis()
        val myId = securePrefs.userId

        // The sender of the gnew becomes the group's admin.
        val adminPeer = senderContactId
        db.groupDao().upsert(
            GroupEntity(
                groupId = groupId,
                name = groupName,
                createdBy = adminPeer,
                createdAt = createdAt
            )
        )

        // Merge: leader as admin + parsed members + me.
        val merged = LinkedHashMap<String, String>()    // contactId → role
        // The sender is inserted first, so putIfAbsent below cannot demote it. For example, sender
        // A with members [A, B] and my id C gives {A: admin, B: member, C: member}, size 3.
        merged[adminPeer] = "admin"
        parsed.groupMembers.orEmpty().forEach { merged.putIfAbsent(it, "member") }
        merged.putIfAbsent(adminPeer, "member")
        if (myId != null) merged.putIfAbsent(myId, "member")

        // The whole merged map is passed in insertion order, so the admin comes first.
        db.groupDao().setMembers(groupId, merged.map { (cid, role) ->
            GroupMemberEntity(groupId = groupId, contactId = cid, role = role, addedAt = createdAt)
        })

        upsertGroupConversation(groupId, groupName, createdAt)
        // Sync the join-approval flag only if the payload includes it;
        // otherwise keep whatever is already stored.
        parsed.joinApproval?.let { securePrefs.setGroupJoinApproval(groupId, it) }
        // Ids are shortened to their first characters before being logged.
        Log.d("MessengerRepo", "Group ${groupId.take(10)} created/synced (${merged.size} members)")
    }

    /**
     * Apply a `grename` control. The new name lands in [GroupEntity.groupName]
     * and in the group's conversation entry. The rename is only applied if the
     * group is known and the sender is one of its members.
     */
    private suspend fun handleGroupRename(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        // A missing or blank name ends the rename with no change.
        val newName = parsed.groupName?.takeIf { it.isNotBlank() } ?: return
        val existing = db.groupDao().getById(groupId) ?: return   // unknown group → ignore
        // Only an existing member can rename.
        if (db.groupDao().getMembers(groupId).none { it.contactId == senderContactId }) {
            Log.w("MessengerRepo", "grename from non-member ${senderContactId.take(8)} — drop")
            return
        }
        db.groupDao().upsert(existing.copy(name = newName))
        // The current time only matters if the group has no conversation entry yet; otherwise only
        // the alias changes.
        upsertGroupConversation(groupId, newName, System.currentTimeMillis())
    }

    // Members used here, declared elsewhere in the class:
    //   private fun persistGroupAvatarPhoto(jpeg: ByteArray?, groupId: String): String?
    //   private suspend fun upsertGroupConversation(groupId: String, name: String, timestamp: Long)
    // Members of StructuredContent used here:
    //   val groupId: String?
    //   val groupName: String?
    //   val groupMembers: List<String>?
    //   val groupCreatedBy: String?
    //   val groupCreatedAt: Long?
    //   val joinApproval: Boolean?
    //   val groupAvatarEmoji: String?
    //   val groupAvatarColor: String?
    //   val groupAvatarPhoto: String?

    // -------------------------------------------------------------------------
    // Group avatar — apply a gavatar change (text emoji, color, or photo)
    // -------------------------------------------------------------------------

    private suspend fun handleGroupAvatar(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val group = db.groupDao().getById(groupId) ?: return
        val memberIds = db.groupDao().getMembers(groupId).map { it.contactId }
        if (senderContactId !in memberIds) {
            Log.w(TAG, "gavatar from non-member ${senderContactId.take(8)} — drop")
            return
        }
        // Undecodable photo data is treated as no photo.
        val raw = parsed.groupAvatarPhoto?.let { encoded ->
            try {
                Base64.decode(encoded, Base64.DEFAULT)
            } catch (e: Exception) { null }
        }
        val photoFile = persistGroupAvatarPhoto(raw, groupId)
        db.groupDao().upsert(group.copy(
            avatarEmoji = if (raw != null) null else parsed.groupAvatarEmoji,
            avatarColor = parsed.groupAvatarColor,
            avatarUrl = photoFile,
        ))
    }

    // -------------------------------------------------------------------------
    // Group add — additive member tracking
    //
    // This handler:
    //   - Never removes members
    //   - Adds only members not already in the local table
    //   - Bootstraps the group locally from the payload fields if we don't
    //     have it yet
    //   - Rejects re-adds of ejected members unless the message is from
    //     the group admin
    // -------------------------------------------------------------------------

    private suspend fun handleGroupAdd(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val myHash = securePrefs.userId
        val existing = db.groupDao().getById(groupId)
        if (existing == null) {
            // Bootstrap. We don't have this group yet: take every member the
            // payload named, plus the sender, and add ourselves.
            val creator = parsed.groupCreatedBy?.takeIf { it.isNotBlank() } ?: senderContactId
            val name = parsed.groupName?.takeIf { it.isNotBlank() } ?: groupId.removePrefix("g:").take(8)
            val createdAt = parsed.groupCreatedAt ?: System.currentTimeMillis()
            db.groupDao().upsert(
                GroupEntity(
                    groupId = groupId,
                    name = name,
                    createdBy = creator,
                    createdAt = createdAt,
                )
            )
            val memberHashes = buildMap {
                put(creator, "admin")
                parsed.groupMembers?.forEach { putIfAbsent(it, "member") }
                putIfAbsent(senderContactId, "member")
                if (myHash != null) putIfAbsent(myHash, "member")
            }
            db.groupDao().setMembers(groupId, memberHashes.map {
                GroupMemberEntity(groupId, it.key, it.value, createdAt)
            })
            upsertGroupConversation(groupId, name, createdAt)
            // The bootstrap path also adopts the joinApproval flag.
            parsed.joinApproval?.let { securePrefs.setGroupJoinApproval(groupId, it) }
            Log.d(TAG, "gadd ${groupId.take(10)} bootstrapped (${memberHashes.size} members)")
            return
        }
        // Group exists. Additive only: never delete members, only add ones we
        // don't already track.
        val currentIds = db.groupDao().getMembers(groupId).map { it.contactId }.toSet()
        if (senderContactId !in currentIds) {
            Log.w(TAG, "gadd from non-member ${senderContactId.take(8)} — drop")
            return
        }
        val now = System.currentTimeMillis()
        val senderIsAdmin = senderContactId == existing.createdBy
        val toAdd = (parsed.groupMembers ?: emptyList()).filter { it !in currentIds }
        for (newMember in toAdd) {
            // An ejected member may only be re-added by the admin. Otherwise drop.
            val ejected = db.groupDao().isEjected(groupId, newMember)
            if (ejected > 0) {
                if (senderIsAdmin) {
                    db.groupDao().clearEjectedMember(groupId, newMember)
                } else {
                    Log.w(TAG, "gadd re-add of ejected ${newMember.take(8)} by non-admin ${senderContactId.take(8)} — drop")
                    continue
                }
            }
            db.groupDao().insertMember(GroupMemberEntity(groupId, newMember, "member", now))
        }
        // Adopt the joinApproval flag if the admin included it. Null, or a
        // flag from a non-admin, leaves our local value alone.
        if (senderIsAdmin) {
            parsed.joinApproval?.let { securePrefs.setGroupJoinApproval(groupId, it) }
        } else if (parsed.joinApproval != null) {
            Log.w(TAG, "gadd joinApproval from non-admin ${senderContactId.take(8)} — ignored")
        }
        Log.d(TAG, "gadd ${groupId.take(10)} +${toAdd.size} members (additive)")
    }

    /*
     * Applies incoming group removals, leaves and group texts to the local database, checking each
     * against the stored group and its member list before any row changes. A removal of the local user
     * purges every table keyed by the group id, while removing anyone else moves that member into the
     * ejected list. Group texts are stored under one message id and update the conversation, which
     * counts them as unread unless that chat is open. Outgoing control payloads fan out one send per
     * member, skipping locally deleted contacts and logging failures without stopping.
     */

    private suspend fun handleGroupRemove(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val removedUserId = parsed.groupMember ?: return

        val group = db.groupDao().getById(groupId) ?: return
        // Only the stored creator may remove members, so a removal from anyone else, or for a
        // group not stored locally, changes nothing.
        if (senderContactId != group.createdBy) {
            Log.w("MessengerRepo", "grem from non-admin ${senderContactId.take(8)} — drop")
            return
        }

        // Any other member loses their membership row and gains an ejection record with the
        // current time, and the early return keeps the full purge below for the local user alone.
        if (removedUserId != securePrefs.userId) {
            // Remove member from group
            db.groupDao().deleteMember(groupId, removedUserId)
            // Add to ejected members
            db.groupDao().insertEjectedMember(
                GroupEjectedMemberEntity(
                    groupId = groupId,
                    contactId = removedUserId,
                    ejectedAt = System.currentTimeMillis(),
                )
            )
            return
        }

        // WE were removed — purge group locally, NO control message back
        purgeGroupLocally(groupId)
        Log.d("MessengerRepo", "Removed from group ${groupId.take(10)} — purged locally")
    }

    private suspend fun handleGroupLeave(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        // A leave for an unknown group is ignored, and the sender can only take themselves out of
        // the member list.
        db.groupDao().getById(groupId) ?: return

        // Remove sender from group members
        db.groupDao().deleteMember(groupId, senderContactId)
        // Remaining members stay in group
    }

    private suspend fun purgeGroupLocally(groupId: String) {
        db.groupDao().deleteAllMembers(groupId)
        db.groupDao().deleteAllEjectedMembers(groupId)
        db.groupDao().delete(groupId)
        // Group messages are stored with contactId set to the group id, so this clears the group's
        // whole history.
        db.messageDao().deleteByContact(groupId)
        db.conversationDao().delete(groupId)
    }

    private suspend fun handleGroupMessage(
        msg: PendingMessageDto,
        senderContactId: String,
        parsed: StructuredContent
    ) {
        val groupId = parsed.groupId ?: return
        val text = parsed.text ?: return

        // Verify sender is a member of this group
        val members = db.groupDao().getMembers(groupId)
        // An unknown group has no member rows, so this check rejects unknown groups as well as
        // outsiders.
        if (senderContactId !in members.map { it.contactId }) {
            Log.w("MessengerRepo", "Group gm from non-member/unknown group ${senderContactId.take(8)} — drop")
            return
        }

        // A missing or empty gmid falls back to the transport id msg.id, and insertIfAbsent then
        // ignores a repeat delivery carrying the same id.
        val gmid = parsed.gmid?.takeIf { it.isNotEmpty() } ?: msg.id
        val message = MessageEntity(
            id = gmid,
            contactId = groupId,
            senderId = senderContactId,
            content = text,
            timestamp = parseTimestamp(msg.createdAt),
            isMe = false,
            status = "DELIVERED",
            messageType = "TEXT",
            replyToId = parsed.replyToId,
            replyToText = parsed.replyToPreview,
            replyToSender = parsed.replyToSender,
        )
        if (db.messageDao().insertIfAbsent(message) != -1L) newGroupMessageTransportIds[msg.id] = groupId
        // Messages arriving while this group's chat is open leave the unread count unchanged.
        updateConversation(groupId, text, message.timestamp, incrementUnread = groupId != openChatId, wakeFromHidden = true)
    }

    private suspend fun fanOutToMembers(members: List<String>, payload: String) {
        val deletedIds = securePrefs.deletedContactIds
        for (memberId in members) {
            if (memberId in deletedIds) {
                Log.w("MessengerRepo", "Group fan-out: skipping ${memberId.take(8)} — locally deleted")
                continue
            }
            // Each send is wrapped on its own, so a failure for one member still lets the rest
            // receive the payload.
            try {
                sendControlMessage(memberId, payload)
            } catch (e: Exception) {
                Log.w("MessengerRepo", "Group fan-out failed for ${memberId.take(8)}: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Group ids carry a "g:" prefix, so "g:abc" is a group and "abc" is not.
     */
    fun isGroupId(contactId: String): Boolean = contactId.startsWith("g:")

    fun getLocalUserId(): String? = securePrefs.userId

    /*
     * Builds group views from the local database and keeps the same incoming message from being
     * handled twice. Group detail and roster read the group row, members, contacts and conversations,
     * and work out names, avatars and admin order on each call. Incoming-message dedupe combines a
     * stored processed-marker table with an in-memory map of keys being handled. A caller first claims
     * a key, then either marks it processed or releases it. A mutex serializes pending-message fetches
     * and turns overlapping calls away instead of queuing them.
     */

    /**
     * Build the detail of a group. Member display names and avatars are
     * re-derived from the local contacts on every load. Null when the group
     * isn't known.
     */
    suspend fun loadGroupDetail(groupId: String): GroupDetail? {
        val group = db.groupDao().getById(groupId) ?: return null
        val members = db.groupDao().getMembers(groupId)
        val selfId = securePrefs.userId
        // first() takes the current emission of each flow, so these lookups are a snapshot taken
        // at load time.
        val contactsById = db.contactDao().getAll().first().associateBy { it.contactId }
        val convByContact = db.conversationDao().getAll().first().associate { it.contactId to it.contactName }
        val names = members.associate { m ->
            val contact = contactsById[m.contactId]
            // Fallback order is resolved display name, username, conversation name, then the first
            // 8 characters of the id. A conversation name equal to that prefix, e.g. "a1b2c3d4"
            // for id "a1b2c3d4e5", is skipped because it adds nothing over the final fallback.
            val name = if (m.contactId == selfId) "You" else {
                (contact?.let { resolveProfile(it).displayName }?.takeIf { it.isNotBlank() }
                    ?: contact?.username?.takeIf { it.isNotBlank() }
                    ?: convByContact[m.contactId]?.takeIf { it.isNotBlank() && it != m.contactId.take(8) }
                    ?: m.contactId.take(8))
            }
            m.contactId to name
        }
        // Avatars for every member except the local user; the photo URL is
        // only used when no avatar emoji is set.
        val avatars = members.filter { it.contactId != selfId }.associate { m ->
            val contact = contactsById[m.contactId]
            val profile = contact?.let { resolveProfile(it) }
            val emoji = profile?.avatarEmoji
            // A member with no contact row gets neither an emoji nor a photo URL, only a null
            // colour.
            val photoUrl = if (emoji.isNullOrEmpty() && contact != null)
                "/api/v1/auth/avatar/${contact.contactId}/photo" else null
            m.contactId to MemberAvatar(emoji, profile?.avatarColor, photoUrl)
        }
        return GroupDetail(
            group = Group(
                groupId = group.groupId,
                name = group.name,
                createdBy = group.createdBy,
                createdAt = group.createdAt,
                avatarEmoji = group.avatarEmoji,
                avatarColor = group.avatarColor,
                avatarUrl = group.avatarUrl
            ),
            memberNames = names,
            memberAvatars = avatars,
            memberCount = members.size
        )
    }

    /**
     * Every stored member of the group, admins first (creator always leads).
     * Unlike [loadGroupDetail] it does NOT filter the local user.
     */
    suspend fun groupRoster(groupId: String): List<GroupMember> {
        // Null when the group row is missing. No member then matches the creator, so stored roles
        // are used as they are.
        val creator = db.groupDao().getById(groupId)?.createdBy
        return db.groupDao().getMembers(groupId)
            .map {
                GroupMember(
                    groupId = it.groupId,
                    contactId = it.contactId,
                    // The creator is the canonical admin even if the stored row
                    // says otherwise.
                    role = if (it.contactId == creator) "admin" else it.role,
                    addedAt = it.addedAt
                )
            }
            .sortedWith(
                compareByDescending<GroupMember> { m -> if (m.contactId == creator) 2 else if (m.role == "admin") 1 else 0 }
                    .thenBy { it.addedAt }
            )
    }

    /**
     * Stable identity for a delivered message: `clientId` when the sender
     * assigned one, else the message `id`.
     */
    private fun dedupeId(msg: PendingMessageDto): String =
        msg.clientId ?: msg.id

    // Claims the dedupe key for processing unless the message is already stored,
    // already marked processed, or being processed by another caller.
    private suspend fun tryStartIncomingMessage(deliveryId: String, dedupeId: String): IncomingStart {
        // Checks the delivery id and, when different, the dedupe id against stored messages, plus
        // the processed-marker table. A resend with a new id but the same clientId is still
        // caught.
        val exists = db.messageDao().getById(deliveryId) != null ||
                (dedupeId != deliveryId && db.messageDao().getById(dedupeId) != null) ||
                db.processedMessageDao().exists(dedupeId)
        if (exists) {
            Log.d(TAG, "Duplicate incoming message ignored ${dedupeId.take(8)}")
            return IncomingStart.Duplicate
        }
        // putIfAbsent returns the previous value, so exactly one concurrent caller sees null and
        // gets Started. A started key stays claimed until markIncomingMessageProcessed or
        // releaseIncomingMessage removes it, and until then every other caller gets InProgress.
        val alreadyProcessing = processingIncomingIds.putIfAbsent(dedupeId, true) != null
        return if (alreadyProcessing) {
            Log.d(TAG, "Incoming message already processing ${dedupeId.take(8)}")
            IncomingStart.InProgress
        } else {
            IncomingStart.Started
        }
    }

    private suspend fun markIncomingMessageProcessed(dedupeId: String) {
        // The marker is written before the claim is dropped. A caller arriving in between
        // therefore finds the marker and gets Duplicate rather than Started.
        db.processedMessageDao().insertIgnore(ProcessedMessageEntity(dedupeId))
        processingIncomingIds.remove(dedupeId)
        // Prune markers older than the retention window. Failures here must never
        // block a processed delivery, so the sweep is best-effort.
        val cutoff = System.currentTimeMillis() - PROCESSED_MESSAGE_RETENTION_MS
        try {
            db.processedMessageDao().deleteOlderThan(cutoff)
        } catch (e: Exception) {
        }
    }

    /**
     * Drops the claim without writing a marker, so the same key can be claimed again on a later
     * delivery.
     */
    private fun releaseIncomingMessage(dedupeId: String) {
        processingIncomingIds.remove(dedupeId)
    }

    /**
     * Fetch pending messages. Returns an empty set when another fetch is
     * already running.
     */
    suspend fun fetchPendingMessages(): Set<String> {
        // Reject overlapping fetches.
        if (!fetchMutex.tryLock()) return emptySet()
        return try {
            fetchPendingMessagesInternal()
        } finally {
            fetchMutex.unlock()
        }
    }

    /*
     * Syncs contacts with the server, then pulls the pending-message batch for the local identity and
     * acknowledges the messages it handled. Contacts are reconciled in both directions and the blocked
     * list is refreshed. Each message then goes to processIncomingMessage, or to handleDecryptFailure
     * if that returns false or throws. The handled ids are acked together at the end. Retry counters
     * and sticky ids live in concurrent collections on the singleton, so they persist across fetch
     * passes. A failed contact sync is only logged, but a failed pending-message fetch ends the pass
     * with an empty set.
     */

    // ── Pending messages ─────────────────────────────────────────

    /** Sync contacts with the server, then fetch, process and ack pending
     *  messages. Returns the ids of contacts that received new messages. */
    private suspend fun fetchPendingMessagesInternal(): Set<String> {
        // Without an identity key nothing is synced or fetched, and the caller gets an empty set.
        val myIdentityKey = securePrefs.dilithiumPublicKey ?: run {
            Log.w(TAG, "FETCH: no identity key, skip")
            return emptySet()
        }
        // Recover contacts the server has that we've lost locally, skipping
        // the ones the user deleted.
        try {
            val serverContacts = api.getContacts().contacts
            Log.d(TAG, "FETCH: server returned ${serverContacts.size} contacts")
            val deleted = securePrefs.deletedContactIds
            // Deleted ids are dropped only from the upsert. The server-id set built below still
            // uses the unfiltered list, so a deleted contact that the server still has is not
            // pushed back.
            val filtered = serverContacts.filter { it.contactId !in deleted }

            val entities = filtered.map { dto ->
                ContactEntity(
                    contactId = dto.contactId,
                    publicKey = dto.contactPublicKey,
                    addedAt = parseTimestamp(dto.addedAt),
                    username = dto.username,
                    encryptedProfile = dto.encryptedProfile?.let { Base64.decode(it, Base64.DEFAULT) },
                    profileVersion = dto.profileVersion,
                )
            }
            if (entities.isNotEmpty()) {
                db.contactDao().upsertAllFromSync(entities)

                // Make sure every synced contact has a conversation.
                ensureConversationsForContacts(entities)
            }

            // Refresh the server-blocked-contacts cache.
            val blocked = api.listBlocked().blocked
            // The cache is set before the database sync. If syncBlockedList throws, the cache
            // already holds the new list; if listBlocked throws, the old cache stays.
            blockedIdsCache = blocked.toSet()
            db.contactDao().syncBlockedList(blocked)

            // Reverse reconcile: push any contact we have locally but the
            // server doesn't.
            val serverIds = serverContacts.map { it.contactId }.toSet()
            // first() takes the current snapshot of the contact flow. Each local contact missing
            // on the server is re-added by its public key, and a failure on one contact does not
            // stop the rest.
            db.contactDao().getAll().first().forEach { local ->
                if (local.contactId !in serverIds) {
                    try {
                        api.addContact(AddContactRequest(local.publicKey))
                        Log.d(TAG, "Reconciled local-only contact ${local.contactId.take(8)} to server")
                    } catch (e: Exception) {
                        // Best effort; the next fetch tries again.
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to sync contacts before fetch", e)
        }

        val response = try {
            api.getPendingMessages()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch pending messages", e)
            return emptySet()
        }
        Log.w(TAG, "FETCH: got ${response.messages.size} pending messages")
        if (response.messages.isEmpty()) return emptySet()

        val ackIds = mutableListOf<String>()
        // Contacts looked up while processing this batch.
        val contactCache = mutableMapOf<String, ContactEntity?>()
        val contactsWithNewMessages = mutableSetOf<String>()
        for (msg in response.messages) {
            // This check runs before processing, so a redelivered message already in the database
            // is not reported as new. For example, an id found here is skipped at the not-stored
            // check below even if it is handled again.
            val wasStored = db.messageDao().getById(msg.id) != null
            try {
                // The same contactCache map is passed to every call in this batch, including
                // failure handling.
                val decrypted = processIncomingMessage(msg, myIdentityKey, contactCache)
                if (decrypted) {
                    ackIds.add(msg.id)
                } else {
                    // Failure handling receives ackIds, so it can decide whether this id gets
                    // acked. Thrown exceptions take the same path.
                    handleDecryptFailure(msg, ackIds, myIdentityKey, contactCache)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to process message ${msg.id.take(8)}", e)
                handleDecryptFailure(msg, ackIds, myIdentityKey, contactCache)
            }
            val newGroupId = newGroupMessageTransportIds.remove(msg.id)
            // Only a message stored during this pass counts as new.
            if (!wasStored) {
                // The result is keyed by the stored row's contactId, whatever the handlers
                // recorded it under.
                val stored = db.messageDao().getById(msg.id)
                if (stored != null) {
                    contactsWithNewMessages.add(stored.contactId)
                } else if (newGroupId != null) {
                    contactsWithNewMessages.add(newGroupId)
                }
            }
        }

        // Ack the handled messages, then clear their retry counter and
        // sticky session-setup state.
        if (ackIds.isNotEmpty()) {
            try {
                // The counters and sticky ids are cleared only after a successful ack. If the ack
                // throws, they are kept and the server can redeliver those ids.
                api.ackMessages(AckRequest(messageIds = ackIds))
                ackIds.forEach {
                    messageDecryptAttempts.remove(it)
                    sessionSetupStickyMsgIds.remove(it)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to ack messages", e)
            }
        }
        Log.d(TAG, "FETCH: ${contactsWithNewMessages.size} contact(s) with new messages")
        // The set is returned even when the ack failed, so it reflects what was stored, not what
        // was acked.
        return contactsWithNewMessages
    }

    /*
     * Decrypts a peer-to-peer message from a stored contact under that contact's session lock, removes
     * its padding and passes it to handleDecryptedContent as a PendingMessageDto. Each delivery id
     * goes through a claim protocol: tryStartIncomingMessage claims it, and after a successful claim
     * every exit either marks it processed or releases it. Messages from blocked contacts are dropped
     * before any claim is taken. Both the database flag and blockedIdsCache can mark a contact as
     * blocked.
     */

    /**
     * Handle an incoming P2P message.
     *
     * Routes the decrypted content through [handleDecryptedContent] so every
     * content type gets the same handling as other delivered messages.
     *
     * Returns true when the message was handled: persisted, already processed,
     * a decoy, or from a blocked contact. Returns false when it could not be
     * handled yet. On an unexpected exception the in-progress marker is
     * released and the exception is rethrown.
     */
    suspend fun handleIncomingP2PMessage(
        contactId: String,
        ciphertext: String,
        clientId: String
    ): Boolean {
        // Without the local identity key nothing can be decrypted, so false reports the message as
        // not yet handled.
        val myIdentityKey = securePrefs.dilithiumPublicKey ?: return false
        // Only the first eight characters of the contact id are logged.
        val contact = db.contactDao().getById(contactId) ?: run {
            android.util.Log.w("MessengerRepo", "P2P: No contact found for ${contactId.take(8)}")
            return false
        }

        // Returning true makes a blocked contact's message count as handled, and because this runs
        // before the claim, no dedupe state is recorded for it.
        if (contact.isBlocked || contactId in blockedIdsCache) {
            android.util.Log.w("MessengerRepo", "P2P: Dropping message from blocked contact ${contactId.take(8)}")
            return true
        }

        // A tombstone on a contact that still exists is stale: clear it and
        // accept the message.
        if (securePrefs.deletedContactIds.contains(contactId)) {
            android.util.Log.w("MessengerRepo", "P2P: stale tombstone on active contact ${contactId.take(8)} — clearing + accepting")
            securePrefs.unmarkContactDeleted(contactId)
        }

        // Session-level dedupe for P2P so the same delivery is not
        // decrypted twice.
        val deliveryId = clientId
        // P2P messages have no separate dedupe hash, so the delivery id
        // is used for both keys.
        val dedupeHash = deliveryId
        // Only Started gives this call ownership of the claim, and from then on every path must
        // mark or release deliveryId.
        when (tryStartIncomingMessage(deliveryId, dedupeHash)) {
            IncomingStart.Duplicate -> {
                // This delivery was already processed.
                return true
            }
            IncomingStart.InProgress -> {
                // Another delivery with this id is currently being processed.
                return false
            }
            IncomingStart.Started -> { /* proceed */ }
        }

        try {
            // Serialise ratchet mutation per contact.
            val result = sessionManager.withSessionLock(contactId) {
                decryptP2PMessage(contactId, contact, myIdentityKey, ciphertext)
            }
            // A null result means decryption failed, and releasing the claim lets a later delivery
            // with the same id try again.
            if (result == null) {
                releaseIncomingMessage(deliveryId)
                return false
            }

            if (result.isDecoy) {
                // Nothing to store for a decoy, but the delivery still
                // counts as processed.
                markIncomingMessageProcessed(deliveryId)
                return true
            }

            val padded = result.plaintext ?: run {
                releaseIncomingMessage(deliveryId)
                return false
            }
            // Padding is removed before the content is interpreted, so handleDecryptedContent
            // never sees it.
            val stripped = MessagePadding.unpad(padded)
            // Instant.toString gives an ISO-8601 UTC timestamp, which is used as receivedAt.
            val now = java.time.Instant.now().toString()

            // The delivery id serves both as the message id and as the
            // client id of the stored message.
            val msg = PendingMessageDto(
                id = deliveryId,
                senderId = contactId,
                messageCiphertext = ciphertext,
                createdAt = now,
                clientId = deliveryId
            )
            // The boolean from handleDecryptedContent alone decides whether the claim is marked
            // processed or released.
            val processed = handleDecryptedContent(msg, contactId, contact, stripped)
            newGroupMessageTransportIds.remove(deliveryId)
            if (processed) {
                markIncomingMessageProcessed(deliveryId)
                android.util.Log.d("MessengerRepo", "P2P message processed successfully")
            } else {
                // Content was not handled: release the in-progress marker
                // so a later retry can take over.
                releaseIncomingMessage(deliveryId)
            }
            return processed
        } catch (e: Exception) {
            // Release the in-progress marker on unexpected exceptions so
            // later deliveries can re-attempt.
            releaseIncomingMessage(deliveryId)
            // The original exception reaches the caller only after the claim has been released.
            throw e
        }
    }

    /*
     * Consumes one pending message at a time. It first claims the message through a dedupe id, then
     * finds the sender from the plain sender id, the sealed header or a sealed first-contact
     * bootstrap. It drops blocked and tombstoned senders, decrypts under the contact's session lock
     * and passes the unpadded plaintext to the content handler. Each exit either marks the dedupe id
     * processed and returns true, or releases it and returns false so a later pass can retry.
     * Per-contact maps persist between calls; they hold setup pause deadlines, glare suppress counters
     * and contacts needing a glare follow-up, which runs on bgScope.
     */

    /**
     * Processes one pending message. Returns true once the message is consumed
     * (handled or deliberately dropped), false otherwise.
     */
    private suspend fun processIncomingMessage(
        msg: PendingMessageDto,
        myIdentityKey: String,
        contactsCache: MutableMap<String, ContactEntity?>,
    ): Boolean {
        Log.d("MessengerRepo", "processMsg: id=${msg.id.take(8)} senderId=${msg.senderId?.take(8)} hs=${msg.hs?.take(8)}")
        val dedupeId = dedupeId(msg)
        // Duplicate means the id was already consumed, so true; InProgress means another pass
        // holds the claim, so false leaves it unconsumed here.
        when (tryStartIncomingMessage(msg.id, dedupeId)) {
            IncomingStart.Started -> Unit
            IncomingStart.Duplicate -> return true
            IncomingStart.InProgress -> return false
        }

        // Any exception releases the claim before rethrowing, so the dedupe id does not stay
        // claimed and block retries.
        try {

        // Resolve the sender: plaintext sender id when there is no sealed header,
        // otherwise the sealed sender, then a first-contact bootstrap.
        val senderId = msg.senderId

        val senderCandidate: SenderCandidate?

        if (msg.hs == null && senderId != null) {
            // Non-sealed message with explicit senderId
            val existing = contactsCache.getOrPut(senderId) { db.contactDao().getById(senderId) }
            senderCandidate = existing?.let { SenderCandidate(it, isNew = false) }
                ?: loadSenderCandidate(senderId, contactsCache)
        } else {
            // Sealed sender path
            val resolvedContactId = resolveSealedSender(msg, myIdentityKey, contactsCache)
            val resolvedContact = resolvedContactId?.let { cid ->
                contactsCache.getOrPut(cid) { db.contactDao().getById(cid) }
            }
            senderCandidate = resolvedContact?.let { SenderCandidate(it, isNew = false) }
                ?: senderId?.let { loadSenderCandidate(it, contactsCache) }
        }

        // Only sealed messages with no resolved sender try the bootstrap; it both identifies and
        // decrypts, and its result is reused below instead of decrypting again.
        val sealedBootstrap = if (senderCandidate == null && msg.hs != null) {
            trySealedFirstContact(msg, myIdentityKey, contactsCache)
        } else {
            null
        }
        val sealedResolvedCandidate = senderCandidate ?: sealedBootstrap?.candidate
        val decryptResult = sealedBootstrap?.result

        // Without a sender the claim is released, so the message stays pending for a later
        // attempt.
        val candidate = sealedResolvedCandidate ?: run {
            Log.w("MessengerRepo", "Cannot identify sender for message ${msg.id.take(8)}")
            releaseIncomingMessage(dedupeId)
            return false
        }
        val contact = candidate.contact
        val resolvedId = contact.contactId

        // Drop incoming messages from blocked senders: both the persisted
        // isBlocked flag and the in-memory cache are checked.
        if (contact.isBlocked || blockedIdsCache.contains(resolvedId)) {
            Log.d("MessengerRepo", "Dropping message from blocked sender ${resolvedId.take(8)}")
            markIncomingMessageProcessed(dedupeId)
            return true
        }

        // Drop messages from auto-added senders whose contact was deleted
        // locally, so the contact is not re-created.
        if (candidate.isNew && securePrefs.deletedContactIds.contains(resolvedId)) {
            Log.d("MessengerRepo", "Dropping message from tombstoned contact ${resolvedId.take(8)}")
            markIncomingMessageProcessed(dedupeId)
            return true
        }

        // Decrypt (sealed bootstrap already did it above, otherwise decrypt now)
        val result = decryptResult ?: sessionManager.withSessionLock(resolvedId) {
            IncomingDecryption(this, resolvedId, contact, myIdentityKey, msg).decrypt()
        } ?: run {
            // Decrypt failed. In the glare keeper state the side with the lower
            // identity key suppresses an orphaned KEM envelope (at most 3 times)
            // and pauses session setup for 60 s; otherwise the message is released.
            val myHex = myIdentityKey.lowercase()
            val theirHex = contact.publicKey.lowercase()
            val myKeyIsHigher = myHex > theirHex
            if (!isGlareKeeperState(resolvedId) || myKeyIsHigher ||
                extractKemCiphertext(msg.messageCiphertext) == null
            ) {
                releaseIncomingMessage(dedupeId)
                return false
            }
            // merge stores 1 the first time and adds 1 after that; suppressions 1 to 3 proceed,
            // and the fourth yields 4 and is released.
            val n = (glareKeeperSuppressCounts.merge(resolvedId, 1) { prev, _ -> (prev + 1) }) ?: 1
            if (n > MAX_GLARE_KEEPER_SUPPRESS) {
                Log.w("MessengerRepo",
                    "glare keeper: suppress bound exceeded for ${resolvedId.take(8)} — surfacing (likely re-bootstrap, not transient glare)")
                releaseIncomingMessage(dedupeId)
                return false
            }
            Log.d("MessengerRepo",
                "glare keeper: suppressing orphaned KEM envelope ${msg.id.take(8)} from ${resolvedId.take(8)} ($n/$MAX_GLARE_KEEPER_SUPPRESS)")
            contactSessionSetupUntil[resolvedId] = SystemClock.elapsedRealtime() + SESSION_SETUP_GRACE_MS
            markIncomingMessageProcessed(dedupeId)
            return true
        }
        // Decrypt succeeded: reset the per-contact suppress counters.
        glareKeeperSuppressCounts.remove(resolvedId)
        sessionSetupSuppressCounts.remove(resolvedId)
        if (result.isDecoy) {
            // Decoy message: drop it and mark it processed.
            markIncomingMessageProcessed(dedupeId)
            return true
        }
        val innerJson = result.plaintext ?: run {
            // No plaintext: mark processed so the message is discarded instead of retried.
            markIncomingMessageProcessed(dedupeId)
            return true
        }
        // Strip plaintext padding before handling the content.
        val plainString = MessagePadding.unpad(innerJson)

        // Persist new contact if auto-added
        if (candidate.isNew) {
            persistAutoAddedContact(contact)
            contactsCache[resolvedId] = contact
        }

        val handled = handleDecryptedContent(msg, resolvedId, contact, plainString)
        // A rejected message is released rather than marked, so it can be retried later.
        if (!handled) {
            // Handler rejected the content; release the message.
            releaseIncomingMessage(dedupeId)
            return handled
        }
        markIncomingMessageProcessed(dedupeId)
        // A glare was observed for this contact during processing: run the
        // follow-up in the background.
        if (glareObservedContacts.remove(resolvedId)) {
            bgScope.launch {
                ResendPreYieldTask(this@MessengerRepository, resolvedId, myIdentityKey).run()
            }
        }
        return handled
    } catch (e: Exception) {
        releaseIncomingMessage(dedupeId)
        throw e
    }
    }

    /*
     * Decrypted payloads are routed by a short type tag, and reactions, edits and deletes are applied
     * to stored messages. Each mutation looks the message up by id and checks that it belongs to the
     * sending contact's conversation. It then writes back a modified copy or removes the row.
     * Reactions are kept as a JSON map from emoji to a list of users, and the map is serialized again
     * with the shared Gson after each change.
     */
    // Routes decrypted message content to its handler and handles reactions, edits and deletes
    // of stored messages.

    private suspend fun handleDecryptedContent(
        msg: PendingMessageDto,
        contactId: String,
        contact: ContactEntity,
        plaintext: String
    ): Boolean {
        val content = parseStructuredContent(plaintext)
        val type = content?.type
        // Parsed content that lacks a type falls through here too, so the whole raw plaintext is
        // stored rather than any parsed text field.
        if (content == null || type == null) {
            // Not structured content: store it as a plain text message
            handlePlainMessage(msg, contactId, contact, plaintext)
            return true
        }
        // Unknown tags match the empty else branch and are dropped without any error.
        when (type) {
            "gleave" -> handleGroupLeave(content, contactId)
            "wallet" -> handleWalletAddress(content, contactId)
            "gavatar" -> handleGroupAvatar(content, contactId)
            "d" -> if (content.groupId != null) handleGroupDelete(content, contactId) else handleDelete(content, contactId)
            "e" -> if (content.groupId != null) handleGroupEdit(content, contactId) else handleEdit(content, contactId)
            "f" -> handleFileMessage(msg, contactId, contact, content, false)
            "r" -> handleReply(msg, contactId, contact, content)
            "t" -> handlePlainMessage(msg, contactId, contact, content.text ?: "", content.viewOnce)
            "v" -> handleFileMessage(msg, contactId, contact, content, true)
            "dr" -> handleDeliveryReceipt(content, contactId)
            "dt" -> handleDeliveryToken(content, contactId)
            "fw" -> handleForward(msg, contactId, contact, content)
            "gm" -> handleGroupMessage(msg, contactId, content)
            "mk" -> handleMediaKey(content, contactId)
            "pk" -> handleProfileKey(content, contactId)
            "rc" -> if (content.groupId != null) handleGroupReaction(content, contactId) else handleReaction(content, contactId)
            "gadd" -> handleGroupAdd(content, contactId)
            "gnew" -> handleGroupCreate(content, contactId)
            "grem" -> handleGroupRemove(content, contactId)
            "gjoin" -> handleGroupJoin(content, contactId)
            "pkreq" -> handleProfileKeyRequest(contactId)
            "grename" -> handleGroupRename(content, contactId)
            else -> {}
        }
        // The result is true on every path, so callers cannot tell a handled tag from an ignored
        // one.
        return true
    }

    private suspend fun handleReaction(parsed: StructuredContent, contactId: String) {
        val mid = parsed.mid ?: return
        val emoji = parsed.emoji ?: return
        val message = db.messageDao().getById(mid) ?: return
        // Unlike edits and deletes, messages with isMe set are accepted, so the contact can react
        // to either side's messages.
        if (message.contactId != contactId) return

        // Toggle the peer's reaction for this emoji
        val reactions = parseReactions(message.reactions)
        // Only the "them" entry is toggled, and other users' entries stay. For example, with
        // {"x":["them"]} and emoji "x", the list empties, the key is removed, and "{}" is stored.
        val users = reactions.getOrDefault(emoji, emptyList()).toMutableList()
        if (users.contains("them")) {
            users.remove("them")
        } else {
            users.add("them")
        }
        val updated = reactions.toMutableMap()
        if (users.isEmpty()) {
            updated.remove(emoji)
        } else {
            updated[emoji] = users
        }
        db.messageDao().insert(message.copy(reactions = gson.toJson(updated)))
    }

    private suspend fun handleEdit(parsed: StructuredContent, contactId: String) {
        val mid = parsed.mid ?: return
        val newText = parsed.text ?: return
        val message = db.messageDao().getById(mid) ?: return
        // Only the peer's own messages in this conversation may be edited
        if (message.contactId != contactId || message.isMe) {
            // Only the first eight characters of each id are logged.
            Log.w("MessengerRepo", "Rejected edit from ${contactId.take(8)} for msg ${mid.take(8)}")
            return
        }
        // The previous text is overwritten and not kept anywhere, and edited marks the change.
        db.messageDao().insert(message.copy(content = newText, edited = true))
    }

    private suspend fun handleDelete(parsed: StructuredContent, contactId: String) {
        val mid = parsed.mid ?: return
        val message = db.messageDao().getById(mid) ?: return
        // Only the peer's own messages in this conversation may be deleted
        if (message.contactId != contactId || message.isMe) {
            Log.w("MessengerRepo", "Rejected delete from ${contactId.take(8)} for msg ${mid.take(8)}")
            return
        }
        db.messageDao().delete(mid)
        // This runs only after the row is gone, so the preview is rebuilt from the messages that
        // remain.
        refreshConversationPreview(contactId)
    }

    /*
     * Applies inbound structured envelopes to the local message store: group reactions, edits and
     * deletes, delivery receipts and forwarded messages. Each handler takes the fields it needs from a
     * parsed StructuredContent and silently returns if any is missing. It then loads the target row by
     * message id and checks that the row belongs to the envelope's conversation before writing through
     * the message DAO. Reactions are stored on the row as a JSON map from emoji to reactor contact
     * ids, which parseReactions decodes and the shared Gson re-encodes. openChatId is the only mutable
     * state, and it is read to decide whether an incoming forward counts as unread.
     */

    /**
     * Toggles the sender on one emoji of a group message. The sender must be a member, and the
     * message must be stored under that group's id.
     */
    private suspend fun handleGroupReaction(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val messageId = parsed.mid ?: return
        val emoji = parsed.emoji ?: return

        // Only group members may react.
        val isMember = db.groupDao().getMembers(groupId).any { it.contactId == senderContactId }
        if (!isMember) {
            Log.w("MessengerRepo", "Group rc from non-member ${senderContactId.take(8)} — drop")
            return
        }
        val existing = db.messageDao().getById(messageId) ?: return
        // Without this check, a member who knew a message id from another conversation could
        // attach reactions to it.
        if (existing.contactId != groupId) return  // scope binding

        // Toggle the sender in the emoji's reactor list.
        val reactionEntries = parseReactions(existing.reactions)
        // Example: with {"👍":["a"]}, a reaction from a removes a and, because the list is then
        // empty, the whole key, giving {}. The same reaction from b gives {"👍":["a","b"]}.
        val reactorIds = reactionEntries.getOrDefault(emoji, emptyList()).toMutableList()
        if (senderContactId in reactorIds) reactorIds.remove(senderContactId)
        else reactorIds.add(senderContactId)
        val nextEntries = reactionEntries.toMutableMap().apply {
            if (reactorIds.isEmpty()) remove(emoji) else put(emoji, reactorIds)
        }
        // Only the reactions column changes; every other field is carried over by copy.
        db.messageDao().insert(existing.copy(reactions = gson.toJson(nextEntries)))
    }

    private suspend fun handleGroupEdit(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val messageId = parsed.mid ?: return
        val newText = parsed.text ?: return
        val existing = db.messageDao().getById(messageId) ?: return
        // Scope binding: the row's group scope must match the envelope,
        // and only the original (non-local) sender may edit it.
        if (existing.contactId != groupId || existing.isMe || existing.senderId != senderContactId) {
            Log.w("MessengerRepo", "Rejected group edit from ${senderContactId.take(8)} for msg ${messageId.take(8)}")
            return
        }
        // Marks the row edited while keeping its id, sender, timestamp and status.
        db.messageDao().insert(existing.copy(content = newText, edited = true))
    }

    private suspend fun handleGroupDelete(parsed: StructuredContent, senderContactId: String) {
        val groupId = parsed.groupId ?: return
        val messageId = parsed.mid ?: return
        val existing = db.messageDao().getById(messageId) ?: return
        // Deletes use the same scope and sender rules as edits, so a member can remove only their
        // own received messages in that group.
        if (existing.contactId != groupId || existing.isMe || existing.senderId != senderContactId) {
            Log.w("MessengerRepo", "Rejected group delete from ${senderContactId.take(8)} for msg ${messageId.take(8)}")
            return
        }
        db.messageDao().delete(messageId)
        // Refresh the group's conversation preview after the delete.
        refreshConversationPreview(groupId)
    }

    /**
     * Handles inbound "rc" envelopes. The receipt targets the id of a
     * message we sent — find it locally, confirm it belongs to the
     * conversation with [contactId] and was sent by us, then advance
     * its status.
     */
    private suspend fun handleDeliveryReceipt(parsed: StructuredContent, contactId: String) {
        val mid = parsed.mid ?: return
        // Any other receiptStatus, including null, drops the receipt.
        val newStatus = when (parsed.receiptStatus) {
            "d" -> MessageStatus.DELIVERED
            "r" -> MessageStatus.READ
            else -> return
        }
        val existing = db.messageDao().getById(mid) ?: return
        // A receipt may only touch one of our own outgoing messages in that contact's
        // conversation.
        if (existing.contactId != contactId || !existing.isMe) {
            Log.w("MessengerRepo", "Rejected receipt from ${contactId.take(8)} for msg ${mid.take(8)}")
            return
        }
        val current = try { MessageStatus.valueOf(existing.status) } catch (e: Exception) {
            // Unknown stored status — leave the row alone.
            return
        }
        // Monotonic advance only: a stale or duplicate receipt never moves
        // the status back and equal rank is a no-op.
        val currentRank = receiptRank(current)
        val newRank = receiptRank(newStatus)
        // Example: stored SENT (1) plus "d" (2) writes DELIVERED. A late "d" after that, or a "d"
        // after READ (3), changes nothing. Statuses ranked -1 are never updated.
        if (currentRank < 0 || newRank <= currentRank) return
        db.messageDao().updateStatus(mid, newStatus.name)
    }

    /**
     * SENDING and QUEUED share rank 0, so a receipt can move them directly to DELIVERED or READ
     * without passing through SENT.
     */
    private fun receiptRank(s: MessageStatus) = when (s) {
        MessageStatus.SENDING, MessageStatus.QUEUED -> 0
        MessageStatus.SENT -> 1
        MessageStatus.DELIVERED -> 2
        MessageStatus.READ -> 3
        else -> -1  // other statuses never advance
    }

    private suspend fun handleForward(msg: PendingMessageDto, contactId: String, contact: ContactEntity, parsed: StructuredContent) {
        val text = parsed.text ?: return
        val sourceName = parsed.forwardedFrom ?: "Unknown"
        // The pending message's id becomes the row id, so insertIfAbsent leaves any existing row
        // with that id untouched.
        val messageEntity = MessageEntity(
            id = msg.id,
            senderId = contactId,
            contactId = contactId,
            content = text, // Forward the original message text without the "Forwarded:" prefix
            timestamp = parseTimestamp(msg.createdAt),
            isMe = false,
            status = MessageStatus.DELIVERED.name,
            messageType = "TEXT",
            forwardedFrom = sourceName
        )
    
        db.messageDao().insertIfAbsent(messageEntity)
        // The stored text has no prefix, but the conversation preview shows "Forwarded: ". The
        // unread flag is set only when this contact's chat is not the open one.
        updateConversation(contactId, "Forwarded: $text", messageEntity.timestamp, contactId != openChatId, true)
        deliveredAndMaybeRead(contactId, msg.id)
    }

    data class LocalDeleteOutcome(val wipeAttempted: Boolean, val wipeRemaining: Int)

    /**
     * Carries the persisted message id alongside the originating contact, DC,
     * and wire envelope so the caller can correlate terminal queue outcomes
     * with the locally-sent message row.
     */
    data class QueuedMessageSend(
        val messageId: String,
        val contactId: String,
        val dc: Byte,
        val encrypted: ByteArray
    )

    /*
     * Turns incoming pending messages, already parsed into StructuredContent, into stored incoming
     * MessageEntity rows and refreshes the sender's conversation. Each handler builds an entity whose
     * id is the server message id and inserts it through the message DAO. It then calls
     * updateConversation with a preview string and deliveredAndMaybeRead for that id, in that order.
     * openChatId decides whether the unread count rises. File messages may also write a video
     * thumbnail to the vault cache and start a background download on a scope owned by the repository,
     * while media keys go to a listener instead of storage.
     */
    /*
     * As a singleton, openChatId, the media-key listener and bgScope are shared by every caller of
     * this repository.
     */

    /**
     * Stores a text reply together with the quoted message's id, preview and sender taken from the
     * parsed content.
     */
    private suspend fun handleReply(
        msg: PendingMessageDto,
        contactId: String,
        contact: ContactEntity,
        parsed: StructuredContent
    ) {
        // A reply with null text ends here, so no row, conversation update or delivery call
        // happens for it.
        val text = parsed.text ?: return

        val entity = MessageEntity(
            id               = msg.id,
            contactId        = contactId,
            senderId         = contactId,
            content          = text,
            timestamp        = parseTimestamp(msg.createdAt),
            isMe             = false,
            status           = "DELIVERED",
            messageType      = "TEXT",
            selfDestructSecs = msg.selfDestructSecs,
            replyToId        = parsed.replyToId,
            replyToText      = parsed.replyToPreview,
            replyToSender    = parsed.replyToSender,
            viewOnce         = parsed.viewOnce,
            viewOnceOpened   = false
        )
        db.messageDao().insertIfAbsent(entity)

        // A view-once reply shows a fixed placeholder in the conversation preview instead of its
        // text.
        val preview = if (parsed.viewOnce) "\uD83D\uDD25 View once" else text
        // Unread grows only when the sender is not the chat currently open, so with openChatId
        // null every incoming message counts; incoming messages always pass wakeFromHidden as
        // true.
        updateConversation(contactId, preview, entity.timestamp, incrementUnread = contactId != openChatId, wakeFromHidden = true)
        deliveredAndMaybeRead(contactId, msg.id)
    }

    private suspend fun handlePlainMessage(
        msg: PendingMessageDto,
        contactId: String,
        contact: ContactEntity,
        plaintext: String,
        viewOnce: Boolean = false
    ) {
        // messageType is the server messageType upper-cased, so "text" becomes "TEXT", except that
        // view-once messages are forced to "TEXT".
        val entity = MessageEntity(
            id               = msg.id,
            contactId        = contactId,
            senderId         = contactId,
            content          = plaintext,
            timestamp        = parseTimestamp(msg.createdAt),
            isMe             = false,
            status           = "DELIVERED",
            messageType      = if (viewOnce) "TEXT" else msg.messageType.uppercase(),
            selfDestructSecs = msg.selfDestructSecs,
            viewOnce         = viewOnce,
            viewOnceOpened   = false
        )
        db.messageDao().insertIfAbsent(entity)

        val preview = if (viewOnce) "\uD83D\uDD25 View once" else plaintext
        updateConversation(contactId, preview, entity.timestamp, incrementUnread = contactId != openChatId, wakeFromHidden = true)
        deliveredAndMaybeRead(contactId, msg.id)
    }

    /**
     * Stores an attachment message; without a fileId nothing is stored, and a missing name, size
     * or MIME falls back to "file", 0 and application/octet-stream.
     */
    private suspend fun handleFileMessage(
        msg: PendingMessageDto,
        contactId: String,
        contact: ContactEntity,
        parsed: StructuredContent,
        isVoice: Boolean = false
    ) {
        val text = parsed.text ?: ""
        val fileId = parsed.fileId ?: return
        val fileName = parsed.fileName ?: "file"
        val fileSize = parsed.fileSize ?: 0L
        val fileMime = parsed.fileMime ?: "application/octet-stream"
        val isImage  = fileMime.startsWith("image/")

        // Voice is checked first, so a voice note with an image MIME still reads "Voice message".
        val displayText = when {
            isVoice -> "Voice message"
            isImage -> "Sent an image"
            else    -> "Sent a file: $fileName"
        }

        // Images and voice keep the caption as sent, even if empty, while other files fall back to
        // the display text, so an empty caption on report.pdf stores "Sent a file: report.pdf".
        val entity = MessageEntity(
            id               = msg.id,
            contactId        = contactId,
            senderId         = contactId,
            content          = if (isImage || isVoice) text else text.ifEmpty { displayText },
            timestamp        = parseTimestamp(msg.createdAt),
            isMe             = false,
            status           = "DELIVERED",
            messageType      = if (isVoice) "VOICE" else "FILE",
            selfDestructSecs = msg.selfDestructSecs,
            forwardedFrom    = parsed.forwardedFrom,
            viewOnce         = parsed.viewOnce,
            fileId           = fileId,
            fileName         = fileName,
            fileSize         = fileSize,
            fileMime         = fileMime,
            fileKey          = parsed.fileKey
        )
        db.messageDao().insertIfAbsent(entity)

        val lastPreview = if (parsed.viewOnce) "\uD83D\uDD25 View once" else displayText
        updateConversation(contactId, lastPreview, entity.timestamp, incrementUnread = contactId != openChatId, wakeFromHidden = true)
        deliveredAndMaybeRead(contactId, msg.id)

        // Decode the video thumbnail into the disk thumb cache
        val thumbBase64 = parsed.videoThumbBase64
        // Thumbnails are cached only for video MIME types and never for view-once messages; a
        // decode or write failure is only logged, and the stored message stays.
        if (thumbBase64 != null && fileMime.startsWith("video/") && !parsed.viewOnce) {
            try {
                val thumbBytes = Base64.decode(thumbBase64, Base64.NO_WRAP)
                vaultRepo.getThumbCacheFile(fileId).writeBytes(thumbBytes)
                vaultRepo.trimMediaCache()
            } catch (e: Exception) {
                Log.w("MessengerRepo", "Failed to persist video thumb: ${e.message}")
            }
        }

        // Download and decrypt images and voice messages in the background
        val fileKey = parsed.fileKey
        // Only images and voice notes that have a key and are not view-once are fetched here. The
        // launch does not suspend this handler, so it returns before the download ends, and the
        // SupervisorJob keeps one failed download from cancelling the others on the scope.
        if (isImage || isVoice) {
            if (fileKey != null && !parsed.viewOnce) {
                bgScope.launch {
                    autoDownloadFile(fileMime, fileId, fileKey, msg)
                }
            }
        }
    }

    /**
     * Passes a media key to the registered listener; if the key is missing or no listener is set,
     * the key is dropped without being stored.
     */
    private fun handleMediaKey(parsed: StructuredContent, contactId: String) {
        val key = parsed.mediaKey ?: return
        Log.d("MessengerRepo", "Received PQ media key")
        onMediaKeyReceived?.invoke(contactId, key)
    }

    /*
     * Decides what happens to a pending message that keeps failing to decrypt, and exposes
     * conversation lists as flows built from conversation, contact and group rows.
     * handleDecryptFailure is called once per failed attempt and adds ids to the caller's ackIds list.
     * Before the attempt limit it returns and leaves the message queued. At the limit it either acks
     * silently, if the message was tagged sticky or its sender is inside a session-setup window, or
     * stores a ⚠ placeholder and acks. The three concurrent maps and the synchronized set hold this
     * per-message and per-sender state across calls. The query and setter methods read and write only
     * the database.
     */

    // ── Sync ────────────────────────────────────────────────────────────────

    private suspend fun handleDecryptFailure(
        msg: PendingMessageDto,
        ackIds: MutableList<String>,
        myIdentityKey: String,
        contactsCache: MutableMap<String, ContactEntity?>,
    ) {
        // merge returns the updated count, so the first failure yields 1. With a limit of 3,
        // attempts 1 and 2 return without acking and the message stays queued. The third attempt
        // goes on to the permanent-failure handling.
        val n = messageDecryptAttempts.merge(msg.id, 1, MessengerRepositoryDecryptFailurePlus) ?: 1
        if (n < MAX_DECRYPT_ATTEMPTS) return

        // Suppress the ⚠ placeholder when either (a) this message was
        // tagged sticky or (b) the sender is still within its
        // session-setup window.
        val sender = resolveSealedSender(msg, myIdentityKey, contactsCache) ?: msg.senderId
        // remove returns true only if the id was present. The sticky tag is therefore consumed by
        // this single check.
        val stickyFlagSet = sessionSetupStickyMsgIds.remove(msg.id)
        // A sender with no window entry compares against 0L, which the positive elapsedRealtime
        // always exceeds, so that sender is never treated as in-window. elapsedRealtime is
        // monotonic, so wall-clock changes cannot stretch or cut a window.
        val inWindow = sender != null &&
            (SystemClock.elapsedRealtime() < (contactSessionSetupUntil[sender] ?: 0L))
        if (stickyFlagSet || inWindow) {
            // Bounded suppression — once we've suppressed more than
            // SESSION_SETUP_SUPPRESS_BUDGET failures from this sender,
            // fall through to the normal ⚠ path.
            val key = sender ?: msg.id
            // Each suppressed failure from the same key adds one to its count.
            val count = sessionSetupSuppressCounts.merge(key, 1, MessengerRepositoryDecryptFailurePlus) ?: 1
            // With a budget of 8, failures 1 through 8 are acked silently. The 9th and every later
            // one reach the placeholder path.
            if (count <= SESSION_SETUP_SUPPRESS_BUDGET) {
                Log.w(
                    "MessengerRepo",
                    "Decrypt failed for ${msg.id.take(8)} after $n attempts " +
                        "(session-setup orphan for ${key.take(8)}, $count/$SESSION_SETUP_SUPPRESS_BUDGET) — acking WITHOUT placeholder",
                )
                // Acking and clearing the attempt counter together keeps a finished message from
                // leaving an entry behind in messageDecryptAttempts.
                ackIds.add(msg.id)
                messageDecryptAttempts.remove(msg.id)
                return
            }
            // This falls through deliberately, so an exhausted budget is handled like a normal
            // permanent failure.
            Log.w(
                "MessengerRepo",
                "session-setup suppress budget exceeded for ${key.take(8)} — surfacing placeholder (persistent wedge, not a transient glare)",
            )
        }

        Log.w("MessengerRepo", "Decrypt failed for message ${msg.id.take(8)} after $n attempts — acking to clear queue")
        // A placeholder needs a contact id. Without a sender the message is acked and dropped with
        // no visible trace.
        if (sender == null) {
            ackIds.add(msg.id); messageDecryptAttempts.remove(msg.id); return
        }
        try {
            // The row reuses the message id, so a redelivered failure lands on the same id rather
            // than creating a second placeholder. A createdAt that parses to 0 or less falls back
            // to the current time.
            db.messageDao().insertIfAbsent(
                MessageEntity(
                    id = msg.id,
                    contactId = sender,
                    senderId = sender,
                    content = "⚠ Couldn't decrypt this message",
                    timestamp = parseTimestamp(msg.createdAt).let { if (it > 0) it else System.currentTimeMillis() },
                    isMe = false,
                    status = "READ",
                    messageType = "TEXT",
                ),
            )
        } catch (e: Exception) {
            // A failed insert is only logged. The message is still acked below, so it disappears
            // without a placeholder.
            Log.w("MessengerRepo", "Failed to insert decrypt-failure placeholder: ${e.message}")
        }
        ackIds.add(msg.id)
        messageDecryptAttempts.remove(msg.id)
    }

    // ── Queries ─────────────────────────────────────────────────────────────

    /** Conversations with their last-message snippet. */
    fun getConversations(): Flow<List<Conversation>> {
        // combine emits only after all three sources have emitted once. After that, a change to
        // any contact or group re-maps every conversation.
        return combine(
            db.conversationDao().getAll(),
            db.contactDao().getAll(),
            db.groupDao().getAll(),
        ) { convos, contacts, groups ->
            mapConversations(convos, contacts, groups)
        }
    }

    /** Archived conversations. */
    fun getArchivedConversations(): Flow<List<Conversation>> {
        // This works like getConversations but starts from archived rows, so profile or group
        // edits still refresh the archive view.
        return combine(
            db.conversationDao().getArchived(),
            db.contactDao().getAll(),
            db.groupDao().getAll(),
        ) { convos, contacts, groups ->
            mapConversations(convos, contacts, groups)
        }
    }

    private fun mapConversations(
        convos: List<io.sybera.qwing.data.local.entity.ConversationEntity>,
        contacts: List<ContactEntity>,
        groups: List<GroupEntity> = emptyList(),
    ): List<Conversation> {
        // associateBy keeps the last element for a duplicate id.
        val contactMap = contacts.associateBy { it.contactId }
        val groupMap = groups.associateBy { it.groupId }
        return convos.map { conv ->
            val contact = contactMap[conv.contactId]
            // Groups are looked up with the conversation's contactId, so a group conversation's id
            // must equal its groupId for group metadata to apply.
            val group = groupMap[conv.contactId]
            val resolved = contact?.let { resolveProfile(it) }
            Conversation(
                contactId = conv.contactId,
                contactName = resolved?.displayName ?: contact?.username ?: conv.contactName ?: conv.contactId.take(8),
                contactPublicKey = contact?.publicKey,
                lastMessage = conv.lastMessage,
                lastMessageTime = conv.lastMessageTime,
                unreadCount = conv.unreadCount,
                isPinned = conv.isPinned,
                isArchived = conv.isArchived,
                defaultSelfDestructSecs = conv.defaultSelfDestructSecs,
                // Group metadata from GroupEntity takes priority
                avatarEmoji = group?.avatarEmoji ?: resolved?.avatarEmoji,
                avatarColor = group?.avatarColor ?: resolved?.avatarColor,
                avatarUrl = group?.avatarUrl ?: if (contact != null && resolved?.avatarEmoji.isNullOrEmpty()) {
                    "/api/v1/auth/avatar/${contact.contactId}/photo"
                } else null,
                mutedUntil = conv.mutedUntil,
            )
        }
    }

    suspend fun setConversationArchived(contactId: String, archived: Boolean) {
        // A conversation not yet stored gets a fresh row carrying only the archived flag, with
        // name and last message left null.
        if (db.conversationDao().getById(contactId) == null) {
            db.conversationDao().upsert(
                ConversationEntity(
                    contactId = contactId,
                    contactName = null,
                    lastMessage = null,
                    lastMessageTime = null,
                    isArchived = archived,
                ),
            )
            return
        }
        // Existing row: update only the archived flag.
        db.conversationDao().setArchived(contactId, archived)
    }

    /**
     * Mute until the given timestamp. Pass `null` to unmute.
     */
    suspend fun setConversationMuted(contactId: String, until: Long?) {
        // Passing until = null stores isMuted = false with a null mutedUntil. Any timestamp sets
        // isMuted = true, even one already in the past.
        val isMuted = until != null
        if (db.conversationDao().getById(contactId) == null) {
            db.conversationDao().upsert(
                ConversationEntity(
                    contactId = contactId,
                    contactName = null,
                    lastMessage = null,
                    lastMessageTime = null,
                    isMuted = isMuted,
                    mutedUntil = until,
                ),
            )
            return
        }
        // An existing row has both mute fields updated together so they stay consistent.
        db.conversationDao().setMutedUntil(contactId, until, isMuted)
    }

    /*
     * Keeps a contact's local conversation state in the database consistent with receipts, the offline
     * queue and the server. Marking as read clears the unread count and anchors self-destruct timers.
     * If read receipts are enabled, it also sends receipts for recent incoming messages. Deleting a
     * message recomputes the conversation preview from whatever message is now newest. Deleting a
     * conversation clears its messages and row, hides it in prefs and drops its queued outbound
     * messages. Acknowledgements and presence checks go straight to the API.
     */
    // Excerpt of MessengerRepository: this part shows the member functions that mark messages as read,
    // toggle a conversation pin, delete messages and conversations, acknowledge messages and check presence.
    // Members used here, declared elsewhere in the class:
    // private suspend fun sendDeliveryReceiptSilent(contactId: String, messageId: String, status: String)
    // private fun truncatePreview(s: String, i: Int = ...): String

    /** Mark all messages from a contact as read */
    suspend fun markAsRead(contactId: String) {
        db.conversationDao().clearUnread(contactId)

        // Start the self-destruct timer for any destructing messages from
        // this contact that were just read.
        db.messageDao().anchorSelfDestructOnRead(contactId, System.currentTimeMillis())

        // Send read receipts only if enabled
        if (securePrefs.readReceipts) {
            // Only the 20 most recent messages are examined, so an older unread incoming message
            // gets no receipt here.
            val messages = db.messageDao().getRecentMessages(contactId, 20)
            for (msg in messages) {
                // Skipping messages already marked READ keeps repeated calls from sending the same
                // receipt twice; the status is updated right after the receipt is sent.
                if (!msg.isMe && msg.status != "READ") {
                    sendDeliveryReceiptSilent(contactId, msg.id, "r")
                    db.messageDao().updateStatus(msg.id, "READ")
                }
            }
        }
    }

    /**
     * Toggle the pinned flag for [contactId]. No-op when the
     * contact/conversation doesn't exist locally.
     */
    suspend fun togglePin(contactId: String) {
        db.conversationDao().getAll()
        // Returns without touching anything when the contact is unknown locally.
        db.contactDao().getById(contactId) ?: return
        // getAll is a Flow here, so the first emitted list is taken and searched for this
        // contact's row; no row means nothing to toggle.
        val current = db.conversationDao().getAll()
            .map { list -> list.firstOrNull { it.contactId == contactId } }
            .first() ?: return
        db.conversationDao().setPinned(contactId, !current.isPinned)
    }

    /** Delete a message locally. Afterwards the conversation's
     *  last-message preview is rolled back to whichever message is
     *  now newest. */
    suspend fun deleteMessage(messageId: String) {
        // The message is read before deletion because its contactId is no longer available
        // afterwards; an unknown id skips the preview refresh.
        val msg = db.messageDao().getById(messageId)
        val contactId = msg?.contactId
        db.messageDao().delete(messageId)

        if (contactId != null) refreshConversationPreview(contactId)
    }

    /** Recompute a contact's conversation row from whatever's in the
     *  database now — picks the newest remaining message for the
     *  preview, or blanks it if no messages survive. Used after a
     *  message delete so the contacts-list "last message" stays honest. */
    private suspend fun refreshConversationPreview(contactId: String) {
        val conv = db.conversationDao().getById(contactId) ?: return
        val newest = db.messageDao().getRecentMessages(contactId, 1).firstOrNull()
        // Blank content falls back by kind. For example, fileMime "image/png" gives "Photo", and
        // VOICE gives "Voice message". A plain message with empty content gives "". No surviving
        // message gives null, which blanks lastMessage.
        val preview = newest?.content?.takeIf { it.isNotBlank() } ?: when {
            newest?.fileMime?.startsWith("image/") == true -> "Photo"
            newest?.messageType == "VOICE" -> "Voice message"
            newest?.fileMime != null -> "File"
            newest != null -> ""
            else -> null
        }
        // copy keeps every other conversation field. The old lastMessageTime is kept when no
        // message remains.
        db.conversationDao().upsert(
            conv.copy(
                lastMessage = preview?.let { truncatePreview(it) },
                lastMessageTime = newest?.timestamp ?: conv.lastMessageTime
            )
        )
    }

    /** Delete entire conversation locally: wipe its messages, drop the
     *  conversation row, tag the contact as hidden and clear any queued
     *  outbound messages for this contact. */
    suspend fun deleteConversation(contactId: String) {
        db.messageDao().deleteByContact(contactId)
        db.conversationDao().delete(contactId)
        securePrefs.markConversationHidden(contactId)
        // Drop any queued outbound for this contact so a previously-offline
        // message doesn't keep draining after the conversation was wiped.
        offlineQueue.clearForContact(contactId)
    }

    suspend fun ackMessages(messageIds: List<String>) {
        // An empty list returns early without a network call.
        if (messageIds.isEmpty()) return
        api.ackMessages(AckRequest(messageIds))
    }

    /** Check if a contact is online; false when the lookup fails */
    suspend fun isOnline(contactId: String): Boolean {
        // Any exception is reported as false, so false covers both an offline contact and a failed
        // lookup.
        return try {
            api.isOnline(contactId).online
        } catch (_: Exception) {
            false
        }
    }

    /*
     * Keeps conversation data and peer trust together. Searches, media counts and verification flags
     * read or write the local database. Session setup takes a different path: it pulls the peer's
     * prekey bundle from the API, checks it against the pinned contact key and its signature, then
     * stores a new session through the session manager. An identity change leaves as
     * PeerIdentityChangedException and comes back through acknowledgePeerIdentityChange, which re-pins
     * the key and drops the session so that the next setup starts over. Safety numbers are derived
     * locally from both public keys, and the bootstrap probe runs on bgScope.
     */

    /** Searches a conversation's messages in the local database. */
    suspend fun searchMessages(contactId: String, query: String): List<Message> {
        // Matching is whatever the DAO's search does, and rows become domain messages in the order
        // the DAO returns them.
        return db.messageDao().search(contactId, query).map { it.toDomain() }
    }

    /** Media counts (image / file / link) for a conversation, read from the local database. */
    suspend fun getMediaCounts(contactId: String): MediaCounts {
        val messageDao = db.messageDao()
        // Counts are passed to MediaCounts by position as images, files and links, so this order
        // must match its constructor.
        return MediaCounts(
            messageDao.countImages(contactId),
            messageDao.countFiles(contactId),
            messageDao.countLinks(contactId)
        )
    }

    /*
     * Local-only contact verification. Marks a contact verified after the
     * user confirms their safety number out-of-band. Writes only to the
     * local contact record.
     */
    suspend fun markContactVerified(contactId: String) {
        db.contactDao().markVerified(contactId)
    }

    /**
     * 60-digit safety number. Our own Dilithium public key and the
     * contact's, lexicographically sorted, SHA-256-hashed, rendered as
     * 12 five-digit groups — two users arrive at the same number, so a
     * comparison out-of-band confirms the keys. Local only. Returns null
     * if we have no own key or a key isn't valid hex.
     */
    fun computeSafetyNumber(theirPublicKeyHex: String): String? {
        // Without our own stored key there is nothing to pair with, so null is returned before any
        // parsing.
        val us = securePrefs.dilithiumPublicKey ?: return null
        val usB: ByteArray; val themB: ByteArray
        try {
            usB = hexToBytes(us)
            themB = hexToBytes(theirPublicKeyHex)
        } catch (e: Exception) {
            return null
        }
        // Lexicographic byte sort — symmetric for both sides.
        val (lo, hi) = if (compareBytes(usB, themB) <= 0) usB to themB else themB to usB
        val digest = MessageDigest.getInstance("SHA-256").digest(lo + hi)
        return buildString {
            for (g in 0 until 12) {
                if (g > 0) append(' ')
                // Each group reads two digest bytes big-endian as an unsigned value from 0 to
                // 65535, which always fits in five digits. For example, bytes 0x01 and 0x02 give
                // 258, printed as 00258. Twelve groups use the first 24 of the 32 digest bytes.
                val v = ((digest[g * 2].toInt() and 0xFF) shl 8) or
                        (digest[g * 2 + 1].toInt() and 0xFF)
                append(String.format("%05d", v))
            }
        }
    }

    /** Compares two byte arrays as unsigned bytes; a shorter prefix sorts first. */
    private fun compareBytes(a: ByteArray, b: ByteArray): Int {
        val min = minOf(a.size, b.size)
        for (i in 0 until min) {
            // Masking with 0xFF makes 0x80 sort above 0x7F (128 minus 127 is 1), whereas signed
            // bytes would put it below.
            val diff = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        // When all shared bytes are equal, [1] against [1, 2] gives 1 minus 2, so the shorter
        // array sorts first.
        return a.size - b.size
    }

    /**
     * Accept a legitimate rotation of a peer's identity key. Called by
     * the UI after [PeerIdentityChangedException] and the user has either
     * confirmed out-of-band OR accepted the risk. Updates the local
     * contact record and clears any cached session so the next encrypt
     * re-bootstraps against the new identity key.
     */
    suspend fun acknowledgePeerIdentityChange(contactId: String, newPublicKey: String) {
        // With no contact row the call does nothing, not even clearing the session.
        val row = db.contactDao().getById(contactId) ?: return
        db.contactDao().insert(row.copy(publicKey = newPublicKey))
        // Clearing after the re-pin means the next ensureSession finds no session and refetches
        // the bundle. It then sees a stored key equal to the bundle's, so the identity check
        // passes.
        sessionManager.clearSession(contactId)
        Log.d("MessengerRepo", "re-pinned rotated identity key for ${contactId.take(8)} + cleared stale session")
    }

    /**
     * Returns the stored session for a contact, or establishes a fresh v5
     * (ML-KEM) session after checking the contact's prekey bundle.
     */
    internal suspend fun ensureSession(contactId: String, myIdentityKey: String): String {
        // A stored session short-circuits everything below, so no bundle fetch or identity check
        // happens while one exists.
        sessionManager.loadSession(contactId)?.let { return it }

        val bundle = api.getPrekeyBundle(contactId)

        // 1. Check if we already trust this identity key
        val existingContact = db.contactDao().getById(contactId)
        // A contact with no row yet skips this block and is accepted on first use, subject only to
        // the signature check below.
        if (existingContact != null && existingContact.publicKey != bundle.identityKey) {
            // Identity key changed — a bundle whose signed prekey verifies
            // under the new identity key is treated as a rotation; anything
            // else is rejected.
            val signatureValid = crypto.verify(
                bundle.signedPrekey.kyberPublicKey,
                bundle.signedPrekey.dilithiumSignature,
                bundle.identityKey,
            )
            if (signatureValid) {
                // Rotation — surface to the UI for out-of-band
                // confirmation. Don't auto-trust (a hostile server that
                // self-signs an unwanted rotation would otherwise win).
                throw PeerIdentityChangedException(contactId, bundle.identityKey)
            }
            // Reached when the key differs and the signed prekey does not verify under the new
            // key.
            throw SecurityException(
                "Identity key mismatch for $contactId — server bundle not self-signed (possible MITM). " +
                "Expected: ${existingContact.publicKey.take(16)}..., " +
                "got: ${bundle.identityKey.take(16)}..."
            )
        }

        // 2. Verify the signature on the prekey using Dilithium
        if (!crypto.verify(
                bundle.signedPrekey.kyberPublicKey,
                bundle.signedPrekey.dilithiumSignature,
                bundle.identityKey,
            )
        ) {
            // Only contacts with no row, or with a stored key matching the bundle, reach this
            // check, since a changed key has already thrown above.
            throw SecurityException(
                "Signed prekey signature verification failed for $contactId — possible MITM attack"
            )
        }

        // 3. Peer binding of our identity key and theirs.
        val peerBinding = crypto.computePeerBinding(myIdentityKey, bundle.identityKey)

        val rootKey = java.util.Base64.getEncoder().encodeToString(ByteArray(32))
        // A fresh ML-KEM key pair is made for each new session, and its secret key is stored
        // hex-encoded in the session JSON below.
        val myKyberKp = crypto.generateMlKemKeyPair()
        val now = Instant.now().toString()

        // The session starts with both chain keys null, zeroed counters, an empty skipped-key map
        // and needsRatchet true. This records that no message keys have been derived yet and that
        // the peer's ratchet key is their signed prekey.
        val sessionJson = JsonObject().apply {
            addProperty("version", 5)
            addProperty("rootKey", rootKey)
            add("myRatchetKeyPair", JsonObject().apply {
                addProperty("publicKey", myKyberKp.publicKey)
                // Each byte becomes two lowercase hex digits (for example, -1 becomes ff), so the
                // string is twice the key length.
                addProperty("privateKey", myKyberKp.secretKey.joinToString("") { "%02x".format(it) })
            })
            addProperty("theirRatchetPublicKey", bundle.signedPrekey.kyberPublicKey)
            add("sendChainKey", com.google.gson.JsonNull.INSTANCE)
            addProperty("sendMessageNumber", 0)
            add("recvChainKey", com.google.gson.JsonNull.INSTANCE)
            addProperty("recvMessageNumber", 0)
            addProperty("previousSendCount", 0)
            add("skippedKeys", JsonObject())
            addProperty("needsRatchet", true)
            addProperty("theirIdentityKey", bundle.identityKey)
            addProperty("establishedAt", now)
            addProperty("lastRatchetAt", now)
            addProperty("peerBinding", peerBinding)
        }.toString()

        // The session is saved before the probe launches and before returning, so a later call
        // returns it from loadSession.
        sessionManager.saveSession(contactId, sessionJson)

        // 4. Send one-time bootstrap probe (fire and forget) — lets the peer discover us
        if (contactId !in securePrefs.bootstrappedContactIds) {
            // The probe runs on bgScope, so ensureSession returns without waiting for the send.
            bgScope.launch {
                try {
                    val header = JsonObject().apply {
                        addProperty("version", 5)
                        add("previousChainLength", null)
                        addProperty("messageNumber", 0)
                        addProperty("kemCiphertext", "")
                    }
                    api.sendMessage(
                        recipientIds = listOf(contactId),
                        encryptedContent = "",
                        ratchetHeader = header.toString(),
                    )
                    // Recorded only after the send succeeds. A failed send leaves the contact
                    // unrecorded, so the probe is tried again the next time a session has to be
                    // built for it.
                    securePrefs.markContactBootstrapped(contactId)
                } catch (_: Exception) {
                    // Best-effort.
                }
            }
        }

        // Returns the same JSON string that was just saved.
        return sessionJson
    }

    // MARK: - Private Helpers

    /**
     * Resolves a message sender to a contact. A stored row is reused and also put into
     * contactsMap, while a row built from the server bundle comes back with isNew set and
     * is not added to the map. A failed fetch logs and returns null.
     */
    private suspend fun loadSenderCandidate(
        senderId: String,
        contactsMap: MutableMap<String, ContactEntity?>,
    ): SenderCandidate? {
        // Try local DB first
        val cached = db.contactDao().getById(senderId)
        if (cached != null) {
            contactsMap[senderId] = cached
            return SenderCandidate(cached, false)
        }

        // Fetch profile from server
        try {
            val bundle = api.getPrekeyBundle(senderId)
            // The new contact takes its identity key and username from the bundle, plus the
            // current time and both boolean fields set to false.
            val contact = ContactEntity(
                senderId,
                bundle.identityKey,
                System.currentTimeMillis(),
                false,
                false,
                bundle.username,
                encryptedProfile = bundle.encryptedProfile?.let {
                    // An absent profile stays null instead of being decoded.
                    android.util.Base64.decode(it, android.util.Base64.DEFAULT)
                },
                profileVersion = bundle.profileVersion,
            )
            return SenderCandidate(contact, true)
        } catch (e: Exception) {
            // Only the first eight characters of the sender id are logged.
            Log.w("MessengerRepo", "Failed to load sender ${senderId.take(8)}: ${e.message}")
            return null
        }
    }

    /*
     * Links incoming sealed messages to known senders and keeps the local contact and conversation
     * tables in step with server-side contact registration.
     */

    /**
     * Stores a contact learned from a verified incoming message, along with a new conversation,
     * and then registers the contact's public key on the server. The tombstone check runs first,
     * so a deleted contact gets no local rows and no server call.
     */
    private suspend fun persistAutoAddedContact(contact: ContactEntity) {
        // Never resurrect a contact the user has explicitly deleted.

        if (securePrefs.deletedContactIds.contains(contact.contactId)) {
            android.util.Log.d("MessengerRepo",
                "Auto-add skipped — ${contact.contactId.take(8)} is tombstoned")
            return
        }
        db.withTransaction {
            // The existence check and the two inserts run in one transaction, so the contact and
            // its conversation are written together or not at all. An existing contact leaves both
            // rows unchanged.
            if (db.contactDao().getById(contact.contactId) != null) return@withTransaction
            db.contactDao().insert(contact)
            // When username is null, the title falls back to the first eight characters of
            // contactId. For example, id "a1b2c3d4e5" gives the title "a1b2c3d4".
            db.conversationDao().upsert(
                ConversationEntity(
                    contact.contactId,
                    contact.username ?: contact.contactId.take(8),
                    null,
                    System.currentTimeMillis(),
                    0,
                    false,
                )
            )
            android.util.Log.d("MessengerRepo", "Auto-added new contact ${contact.contactId.take(8)} from verified incoming message")
        }
        // Also register the contact on the server.
        // Non-fatal — the local contact is already stored above.
        try {
            // This is reached even when the contact already existed locally, because
            // return@withTransaction exits only the transaction block. A server failure is logged
            // and does not undo the local rows.
            api.addContact(io.sybera.qwing.data.remote.AddContactRequest(contact.publicKey))
        } catch (e: Exception) {
            android.util.Log.d("MessengerRepo", "Server-side contact register for ${contact.contactId.take(8)}: ${e.message}")
        }
    }

    /**
     * Sealed first contact: builds a responder bootstrap session from our own
     * identity, decrypts the message, reads the sender's identity key from the
     * resulting session, then resolves that key through the server. The result
     * is trusted only if the decrypt succeeded and the resolved contact's key
     * matches. Saves the session on success.
     */
    private suspend fun trySealedFirstContact(
        msg: PendingMessageDto,
        myIdentityKey: String,
        contactsCache: MutableMap<String, ContactEntity?>,
    ): SealedBootstrap? {
        // Without a bootstrap session there is nothing to decrypt with, so the message is not
        // handled as a sealed first contact.
        val sessionJson =
            buildResponderBootstrapSession(null, myIdentityKey, msg.messageCiphertext) ?: return null
        // A thrown exception and a result carrying an error both end in null, giving callers a
        // single failure path. Nothing is saved until the identity check below passes.
        val res = try {
            crypto.ratchetDecrypt(sessionJson, msg.messageCiphertext, null, myIdentityKey)
        } catch (e: Exception) {
            android.util.Log.w("MessengerRepo", "Sealed first-contact decrypt threw: ${e.message}")
            return null
        }
        if (res.error != null) {
            android.util.Log.d("MessengerRepo", "Sealed first-contact bootstrap failed: ${res.error}")
            return null
        }
        // Read the sender's identity key from the decrypted session state.
        val senderIdentityKey = try {
            // A missing field, a JSON null or unparsable session JSON all give a null key.
            val obj = com.google.gson.JsonParser.parseString(res.sessionJson).asJsonObject
            obj.get("theirIdentityKey")?.takeIf { !it.isJsonNull }?.asString
        } catch (_: Exception) { null }
        if (senderIdentityKey == null) {
            android.util.Log.w("MessengerRepo", "Sealed first-contact: no theirIdentityKey after decrypt")
            return null
        }

        val resolvedContactId = try {
            // The contactId comes from the server's response, so it is trusted only after the
            // local candidate's key is compared with the decrypted identity below.
            api.addContact(AddContactRequest(senderIdentityKey)).contactId
        } catch (e: Exception) {
            android.util.Log.w("MessengerRepo", "Sealed first-contact: resolve via addContact failed: ${e.message}")
            return null
        }

        // A null candidate ends the attempt with no session saved.
        val candidate = loadSenderCandidate(resolvedContactId, contactsCache) ?: return null
        // The resolved contact's own key must equal the identity the
        // decrypted session was seeded with.
        if (candidate.contact.publicKey != senderIdentityKey) {
            android.util.Log.w("MessengerRepo", "Sealed first-contact: resolved identity key mismatch — rejecting")
            return null
        }

        // The session is saved under the server-resolved id only after the keys match, so a
        // mismatch never leaves a stored session behind.
        sessionManager.saveSession(resolvedContactId, res.sessionJson)
        return SealedBootstrap(candidate, res)
    }

    /**
     * Resolve a verified sender identity from the sealed `hs` sender_hint.
     * Tries each known contact's binding against the hint. Returns the local
     * contactId on match, or null if no contact matches.
     */
    private suspend fun resolveSealedSender(
        msg: PendingMessageDto,
        myIdentityKey: String,
        contactsCache: MutableMap<String, ContactEntity?>,
    ): String? {
        // A message without hs skips contact matching entirely.
        val hint = msg.hs ?: return null
        // first() takes a single snapshot of the contacts Flow rather than continuing to observe
        // it.
        val contacts = db.contactDao().getAll().first()
        android.util.Log.d("MessengerRepo", "resolveSealedSender: contacts count=${contacts.size}")
        val matched = resolveSenderHint(hint, contacts, myIdentityKey)
        if (matched != null) {
            // Puts the matched entity into the caller's map under its contactId, so later lookups
            // for this sender can reuse it.
            contactsCache[matched] = contacts.find { it.contactId == matched }
            return matched
        }
        return null
    }

    /** Resolves a sealed sender hint to a local contactId, or null if none matches. */
    suspend fun resolveSenderHintToContactId(senderHintHex: String): String? {
        // Without our own Dilithium public key no peer binding can be computed, so the hint cannot
        // resolve.
        val myIdentityKey = securePrefs.dilithiumPublicKey ?: return null
        val contacts = db.contactDao().getAll().first()
        return resolveSenderHint(senderHintHex, contacts, myIdentityKey)
    }

    /**
     * Scans the contacts in order. For each one it derives a binding from that contact's key and
     * ours, then checks the hint against it. The first match wins, and an empty list gives null.
     * An exception for one contact skips only that contact, so a single bad key does not stop the
     * search.
     */
    private fun resolveSenderHint(
        hint: String,
        contacts: List<ContactEntity>,
        myIdentityKey: String,
    ): String? {
        for (c in contacts) {
            try {
                val binding = crypto.computePeerBinding(c.publicKey, myIdentityKey)
                if (crypto.verifySenderHint(hint, binding, c.publicKey)) {
                    return c.contactId
                }
            } catch (_: Exception) { /* skip this contact */ }
        }
        return null
    }

    /**
     * Returns true if an incoming push's sealed sender_hint resolves to a
     * conversation currently marked mute=true. False if the hint matches no
     * contact or the conversation lookup fails.
     */
    suspend fun shouldSuppressPushFromHint(senderHintHex: String): Boolean {
        // An unresolved hint yields false, so the push is not suppressed.
        val contactId = resolveSenderHintToContactId(senderHintHex) ?: return false
        return try {
            // A missing conversation, an unmuted one, or a failed lookup all give false.
            db.conversationDao().getById(contactId)?.isMuted == true
        } catch (_: Exception) { false }
    }

    /** Returns true if the conversation with the given contact has mute=true. */
    suspend fun isConversationMuted(contactId: String): Boolean {
        return try {
            // Same rule as the hint path: a missing row or a database exception counts as not
            // muted.
            db.conversationDao().getById(contactId)?.isMuted == true
        } catch (_: Exception) { false }
    }

    // ═══ Profile Key — outbound to a single contact ═══
    //
    // Failures inside sendProfileKeyControl are logged, never rethrown.
    suspend fun sendProfileKey(contactId: String) {
        if (contactId in securePrefs.deletedContactIds) return
        // Hard intent: don't dispatch when peer is blocked.
        if (db.contactDao().getById(contactId)?.isBlocked == true) return
        val key = securePrefs.profileKey ?: return
        val version = securePrefs.profileVersion
        sendProfileKeyControl(contactId, key, version)
    }

    // Ask a contact to send us their profile key.
    suspend fun sendProfileKeyRequest(contactId: String) {
        if (contactId in securePrefs.deletedContactIds) return
        // Hard intent: don't dispatch when peer is blocked.
        if (db.contactDao().getById(contactId)?.isBlocked == true) return
        // Send a lightweight control message requesting their profile key.
        val payload = gson.toJson(mapOf("_t" to "pkreq"))
        sendControlMessage(contactId, payload)
    }

    // Raw profile key send — uses explicit key/version, bypasses securePrefs.
    private suspend fun sendProfileKeyControl(contactId: String, key: ByteArray, version: Int) {
        try {
            val keyB64 = android.util.Base64.encodeToString(key, android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
            val payload = gson.toJson(mapOf(
                "_t" to "pk",
                "key" to keyB64,
                "version" to version
            ))
            sendControlMessage(contactId, payload)
            android.util.Log.d("MessengerRepo", "Profile key v$version sent to ${contactId.take(8)}")
        } catch (e: Exception) {
            android.util.Log.w("MessengerRepo", "Profile key send failed for ${contactId.take(8)}: ${e.message}")
        }
    }

    // Send profile key to all non-deleted, non-blocked contacts.
    suspend fun broadcastProfileKey() {
        val key = securePrefs.profileKey ?: return
        val version = securePrefs.profileVersion
        db.contactDao().getAll().first().forEach { contact ->
            if (contact.contactId !in securePrefs.deletedContactIds && !contact.isBlocked) {
                sendProfileKeyControl(contact.contactId, key, version)
            }
        }
    }

    // ═══ Wallet address broadcast (control message) ═══
    //
    // Fans out a control message to every non-deleted, non-blocked contact
    // announcing the wallet address.
    suspend fun broadcastWalletAddress() {
        // Hard intent: if wallet isn't enabled locally, never broadcast.
        if (!securePrefs.walletEnabled) return
        val address = securePrefs.walletAddress ?: return
        val version = securePrefs.walletAddressVersion
        db.contactDao().getAll().first().forEach { contact ->
            if (contact.contactId !in securePrefs.deletedContactIds && !contact.isBlocked) {
                sendWalletAddressControl(contact.contactId, address, version)
            }
        }
    }

    /**
     * Bump the wallet address version and broadcast an empty-string control
     * message to every (non-deleted, non-blocked) contact.
     */
    suspend fun broadcastWalletDisabled() {
        val newVersion = securePrefs.walletAddressVersion + 1
        securePrefs.walletAddressVersion = newVersion
        db.contactDao().getAll().first().forEach { contact ->
            if (contact.contactId !in securePrefs.deletedContactIds && !contact.isBlocked) {
                // Empty address signals that the wallet is disabled.
                sendWalletAddressControl(contact.contactId, address = "", version = newVersion)
            }
        }
    }

    /**
     * Catch-up bootstrap: push profile key + wallet address to every
     * non-deleted, non-blocked contact and mark it bootstrapped.
     * A failure for one contact is logged and the loop goes on.
     */
    suspend fun bootstrapPendingContacts() {
        val allContacts = db.contactDao().getAll().first()
        val deletedSet = securePrefs.deletedContactIds
        for (contact in allContacts) {
            if (contact.contactId in deletedSet || contact.isBlocked) continue
            try {
                sendProfileKey(contact.contactId)
                sendWalletAddress(contact.contactId)
                securePrefs.markContactBootstrapped(contact.contactId)
                android.util.Log.d("MessengerRepo", "Catch-up bootstrap sent to ${contact.contactId.take(8)}")
            } catch (e: Exception) {
                android.util.Log.w("MessengerRepo", "Catch-up bootstrap failed for ${contact.contactId.take(8)}: ${e.message}")
            }
        }
    }

    /*
     * Tracks which contacts still lack a profile key and retries key exchange with them, and sends and
     * receives wallet-address control messages. The two backoff maps hold shared in-memory state that
     * is read and updated only by the bootstrap loop and its clear helper. Incoming wallet addresses
     * are checked for format, and a version number decides whether the stored address is kept,
     * replaced or cleared.
     */
    /*
     * One instance means one shared pair of backoff maps; they live only in memory, so every contact
     * starts from attempt one after the process restarts.
     */

    /**
     * @return true if any contact that is neither deleted nor blocked has no profile key.
     */
    suspend fun hasContactsWithoutProfileKey(): Boolean {
        // Contacts come from a one-shot snapshot of the DAO flow via first(), so later changes are
        // not seen by this call.
        val deletedIds = securePrefs.deletedContactIds
        return db.contactDao().getAll().first().any {
            // Skip deleted contacts.
            if (it.contactId in deletedIds) return@any false
            // Skip blocked users only.
            if (it.isBlocked) return@any false
            it.profileKey == null
        }
    }

    /**
     * For every contact missing a valid profile key, send our key + request theirs.
     * Attempts per contact are spaced out by a growing backoff.
     */
    suspend fun bootstrapMissingProfileKeys() {
        val contacts = db.contactDao().getAll().first()
        val deletedIds = securePrefs.deletedContactIds
        for (contact in contacts) {
            if (contact.contactId in deletedIds) continue
            if (contact.isBlocked) continue
            // Resetting here means a contact that later loses its key starts over at attempt one,
            // not at the old backoff.
            if (contact.profileKey != null) {
                clearProfileKeyBootstrapBackoff(contact.contactId)
                continue
            }
            // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch
            // the backoff.
            val now = SystemClock.elapsedRealtime()
            // compute() gives an atomic read-modify-write per key.
            var shouldRun = false
            // Example: first call, the entry is null so the time is 0; now >= 0, so the attempt
            // count becomes 1 and the next time is set to now plus the backoff for attempt 1. A
            // later call before that time returns the stored value unchanged and leaves shouldRun
            // false.
            profileKeyBootstrapNextAt.compute(contact.contactId) { _, currentValue ->
                val at = currentValue ?: 0L
                if (now >= at) {
                    shouldRun = true
                    // merge starts the count at 1 or adds one to the existing count, so attempts
                    // grows by one for each run.
                    val attempts = profileKeyBootstrapAttempts.merge(contact.contactId, 1, MessengerRepositoryAttemptsPlus) ?: 1
                    now + profileKeyBootstrapBackoffMs(attempts)
                } else at
            }
            if (!shouldRun) continue
            // The next-attempt time is already set before sending, so a failed send still waits
            // out the full backoff.
            try {
                sendProfileKey(contact.contactId)
                sendProfileKeyRequest(contact.contactId)
                Log.d(TAG, "Profile-key retry + request sent to ${contact.contactId.take(8)}")
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Profile-key retry failed for ${contact.contactId.take(8)}: ${e.message}")
                // Keep backoff; next tick tries again later.
            }
        }
    }

    private fun clearProfileKeyBootstrapBackoff(contactId: String) {
        profileKeyBootstrapNextAt.remove(contactId)
        profileKeyBootstrapAttempts.remove(contactId)
    }

    /**
     * Send our wallet address to a contact if wallet is enabled and an address exists.
     * No-op if wallet is disabled or no address is cached.
     */
    suspend fun sendWalletAddress(contactId: String) {
        if (!securePrefs.walletEnabled) return
        // Sends nothing when no address is stored; the version is sent with the address so
        // receivers can reject older updates.
        val address = securePrefs.walletAddress ?: return
        val version = securePrefs.walletAddressVersion
        sendWalletAddressControl(contactId, address, version)
    }

    /**
     * Send a wallet address control message to a specific contact.
     * Pass empty address to clear.
     */
    private suspend fun sendWalletAddressControl(contactId: String, address: String, version: Int) {
        try {
            // The JSON object carries the type tag, the address and the version; the receiver
            // reads "addr" and "version".
            val payload = gson.toJson(
                mapOf(
                    "_t" to CONTROL_WALLET_ADDRESS,
                    "addr" to address,
                    "version" to version
                )
            )
            sendControlMessage(contactId, payload)
            Log.d(TAG, "Wallet address v$version sent to ${contactId.take(8)}")
        } catch (e: Exception) {
            Log.w(TAG, "Wallet address send failed for ${contactId.take(8)}: ${e.message}")
        }
    }

    /**
     * Handle incoming wallet address update from a contact.
     * Validates the address format and stores it if the version is newer.
     * Empty address clears the contact's wallet.
     */
    private suspend fun handleWalletAddress(parsed: StructuredContent, contactId: String) {
        val json = parsed.json ?: return
        val addr = json.get("addr")?.asString ?: return
        // A missing version counts as 0, so it can never replace an address stored with a version
        // of 0 or higher.
        val version = json.get("version")?.asInt ?: 0

        val contact = db.contactDao().getById(contactId) ?: return

        // Empty address = unpair/clear
        if (addr.isEmpty()) {
            // A clear must be strictly newer; with the stored version at 3, a clear at version 3
            // is ignored.
            if (version > contact.walletAddressVersion) {
                db.contactDao().clearWalletAddress(contactId, version)
                Log.d(TAG, "Wallet address cleared (v$version) for ${contactId.take(8)}")
            }
            return
        }

        // Validate address format
        if (!addr.matches(Regex("^0x[0-9a-fA-F]{40}$"))) {
            Log.w(TAG, "handleWalletAddress: invalid address from ${contactId.take(8)}")
            return
        }

        // Only accept if version is newer (or first address)
        if (contact.walletAddress != null && version <= contact.walletAddressVersion) {
            Log.d(TAG, "handleWalletAddress: stale v$version <= ${contact.walletAddressVersion}, ignoring")
            return
        }

        db.contactDao().updateWalletAddress(contactId, addr, version)
        Log.d(TAG, "Wallet address v$version stored for ${contactId.take(8)}")
    }

    /*
     * Processes profile-key traffic from a contact in two private suspend handlers. A received key is
     * checked as base64, length and version, then stored on the contact; the handler then tries to
     * refresh the encrypted profile blob from the prekey bundle and syncs the cached conversation
     * name. Only the first key for a contact starts a background follow-up on bgScope. A key request
     * is dropped for deleted or blocked contacts, and otherwise answered on bgScope, so neither
     * handler waits for its follow-up.
     */
    /*
     * One shared instance owns bgScope, so launched follow-ups can outlive the handler call that
     * started them.
     */

    // ──────────────────── Profile key management ────────────────────

    private suspend fun handleProfileKey(parsed: StructuredContent, contactId: String) {
        val payload = parsed.json ?: return

        val keyBase64 = payload.get("key")?.asString ?: return
        // A missing version counts as 0, so a versionless key is rejected whenever a stored key
        // has a higher version.
        val version = payload.get("version")?.asInt ?: 0

        // Validate key is valid base64 and correct length (32 bytes)
        val keyBytes = try {
            Base64.decode(keyBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return // Malformed base64 — discard
        }
        // Only exactly 32 decoded bytes pass; for example, a 44-character padded base64 string
        // decodes to 32 bytes.
        if (keyBytes.size != 32) {
            Log.w("MessengerRepo", "handleProfileKey: bad key size ${keyBytes.size} from ${contactId.take(8)}")
            return
        }

        val existing = db.contactDao().getById(contactId) ?: return
        // Read before the update because the stored key is overwritten below. Equal versions are
        // accepted, so a re-sent key with the same version is stored again.
        val isFirstKeyReceipt = existing.profileKey == null
        // Reject stale key versions
        if (existing.profileKey != null && version < existing.profileVersion) {
            Log.d("MessengerRepo", "handleProfileKey: stale v$version < ${existing.profileVersion}, ignoring")
            return
        }
        db.contactDao().updateProfileKey(contactId, keyBytes, version)
        // Successful exchange — reset the bootstrap backoff.
        clearProfileKeyBootstrapBackoff(contactId)
        Log.d("MessengerRepo", "Profile key v$version stored for ${contactId.take(8)}")

        // Fetch the encrypted profile blob from the server
        try {
            val bundle = api.getPrekeyBundle(contactId)
            val encryptedProfileB64 = bundle.encryptedProfile
            val encryptedProfileBytes = if (encryptedProfileB64 != null)
                Base64.decode(encryptedProfileB64, Base64.DEFAULT) else null
            // The blob is kept only if the server's version is at least the key version; for
            // example, a bundle at v3 with a key at v4 is skipped.
            if (encryptedProfileBytes != null && bundle.profileVersion >= version) {
                db.contactDao().updateEncryptedProfile(contactId, encryptedProfileBytes, bundle.profileVersion)
            }
        } catch (e: Exception) {
            // Any refresh failure, including bad base64 in the blob, is only logged, and the new
            // key stays stored.
            Log.w("MessengerRepo", "Encrypted-profile refresh failed for ${contactId.take(8)}: ${e.message}")
        }

        // Update cached display name in case it changed
        val updated = db.contactDao().getById(contactId)
        if (updated != null) {
            val resolved = resolveProfile(updated)
            // Falls back to the username, then to the first 8 characters of contactId.
            val displayName = resolved.displayName ?: updated.username ?: contactId.take(8)
            val conv = db.conversationDao().getById(contactId)
            if (conv != null && conv.contactName != displayName) {
                db.conversationDao().upsert(conv.copy(contactName = displayName))
            }
        }

        // Follow up in the background only on the first key receipt, never on a re-send.
        if (isFirstKeyReceipt) {
            bgScope.launch { ProfileKeyReplyTask(this@MessengerRepository, contactId).run() }
        }
    }

    /** Handle an incoming profile-key request. */
    private suspend fun handleProfileKeyRequest(contactId: String) {
        if (securePrefs.deletedContactIds.contains(contactId)) return
        val contact = db.contactDao().getById(contactId) ?: return
        if (contact.isBlocked) return

        // Answer the request in the background.
        bgScope.launch { ProfileKeyRequestReplyTask(this@MessengerRepository, contactId).run() }
    }

    /*
     * Turns JSON payloads tagged by a `_t` string into StructuredContent values, and builds the reply
     * payload that the parser reads back. parseStructuredContent screens the text, parses it with
     * Gson's JsonParser, dispatches on `_t` and copies only the fields each type uses into named
     * arguments, leaving the rest null. buildReplyPayload writes `_t` "r" with a nested rt object
     * whose id, t and s keys are exactly what the "r" branch reads into rtId, rtT and rtS. The
     * shared Gson is used only for serialization.
     */

    /**
     * Parses a JSON payload keyed by `_t` into [StructuredContent].
     * Unknown types yield a `noop` entry; non-JSON or malformed input yields null.
     */
    private fun parseStructuredContent(plaintext: String): StructuredContent? {
        // Cheap screen before parsing: leading whitespace is allowed, so " {..." passes, while
        // "hello" or "[1]" returns null without touching the parser.
        if (!plaintext.trimStart().startsWith("{")) return null
        return try {
            val json = JsonParser.parseString(plaintext).asJsonObject
            // The return inside try leaves the whole function, so an object with no `_t` gives
            // null rather than a noop entry; a `_t` holding JSON null makes asString throw, which
            // the catch also turns into null.
            val type = json.get("_t")?.asString ?: return null
            // Absent vo means false; only the r, t, f and v branches pass it on, and gm overrides
            // it.
            val vo = json.get("vo")?.asBoolean ?: false
            when (type) {
                "e" -> {
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = json.get("mid")?.asString, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString
                    )
                }
                "r" -> {
                    // The rt object is looked up three times; if rt is missing each rt field is
                    // null, but if rt is present and not an object the cast fails and the whole
                    // parse yields null.
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = json.getAsJsonObject("rt")?.get("id")?.asString,
                        replyToPreview = json.getAsJsonObject("rt")?.get("t")?.asString,
                        replyToSender = json.getAsJsonObject("rt")?.get("s")?.asString,
                        viewOnce = vo
                    )
                }
                "pkreq" -> {
                    // Positional form: everything after the type is null, so only the tag itself
                    // carries meaning.
                    StructuredContent(type, null, null, null, null, null, null, null, null)
                }
                "dt", "pk" -> {
                    // The whole parsed object is kept as wallet, so callers read whatever fields
                    // these types carry without this method naming them.
                    StructuredContent(type, null, null, null, null, null, null, null, null,
                        json = json)
                }
                "t" -> {
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        viewOnce = vo
                    )
                }
                "f", "v" -> {
                    // f and v share one field set; fs is read as a Long, so a non-numeric size
                    // throws and the whole payload becomes null.
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, emoji = null, receiptStatus = null, forwardedFrom = json.get("from")?.asString,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        fileId = json.get("fid")?.asString, fileName = json.get("fn")?.asString,
                        fileSize = json.get("fs")?.asLong, fileMime = json.get("fm")?.asString,
                        fileKey = json.get("fk")?.asString, videoThumbBase64 = json.get("th")?.asString,
                        viewOnce = vo
                    )
                }
                "wallet" -> {
                    // Same shape as dt and pk: the raw object is passed through as wallet.
                    StructuredContent(type, null, null, null, null, null, null, null, null,
                        json = json)
                }
                "d" -> {
                    StructuredContent(
                        type = type, text = null,
                        mid = json.get("mid")?.asString, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString
                    )
                }
                "dr" -> {
                    // dr is the only branch that fills s from the top level; the others that use a
                    // sender read it from rt.
                    StructuredContent(
                        type = type, text = null,
                        mid = json.get("mid")?.asString, emoji = null,
                        receiptStatus = json.get("s")?.asString, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null
                    )
                }
                "fw" -> {
                    // fw keeps text and from but drops any vo flag the payload may carry.
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, emoji = null, receiptStatus = null, forwardedFrom = json.get("from")?.asString,
                        replyToId = null, replyToPreview = null, replyToSender = null
                    )
                }
                "gm" -> {
                    // gm reads reply data the same way as r, but vo is forced to false whatever
                    // the payload says.
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = json.getAsJsonObject("rt")?.get("id")?.asString,
                        replyToPreview = json.getAsJsonObject("rt")?.get("t")?.asString,
                        replyToSender = json.getAsJsonObject("rt")?.get("s")?.asString,
                        groupId = json.get("gid")?.asString,
                        gmid = json.get("gmid")?.asString,
                        viewOnce = false
                    )
                }
                "mk" -> {
                    StructuredContent(
                        type = type, text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        mediaKey = json.get("key")?.asString
                    )
                }
                "rc" -> {
                    // rc is the only branch that fills e.
                    StructuredContent(
                        type = type, text = null,
                        mid = json.get("mid")?.asString,
                        emoji = json.get("e")?.asString,
                        receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString
                    )
                }
                "gadd" -> { // same fields as gnew
                    // Members skip JSON nulls, so ["a", null, "b"] becomes ["a", "b"]; ja is
                    // checked for JSON null before conversion, so an explicit null gives gja null
                    // instead of failing.
                    StructuredContent(
                        type = type, text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString,
                        groupName = json.get("name")?.asString,
                        groupMembers = json.getAsJsonArray("members")?.mapNotNull { it?.takeIf { e -> !e.isJsonNull }?.asString },
                        groupCreatedBy = json.get("createdBy")?.asString,
                        groupCreatedAt = json.get("createdAt")?.asLong,
                        joinApproval = json.get("ja")?.takeIf { !it.isJsonNull }?.asBoolean
                    )
                }
                "gnew" -> {
                    // Extraction is identical to gadd; a field added to one branch has to be added
                    // to the other to keep them consistent.
                    StructuredContent(
                        type = type, text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString,
                        groupName = json.get("name")?.asString,
                        groupMembers = json.getAsJsonArray("members")?.mapNotNull { it?.takeIf { e -> !e.isJsonNull }?.asString },
                        groupCreatedBy = json.get("createdBy")?.asString,
                        groupCreatedAt = json.get("createdAt")?.asLong,
                        joinApproval = json.get("ja")?.takeIf { !it.isJsonNull }?.asBoolean
                    )
                }
                "grem" -> {
                    StructuredContent(
                        type = type, text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString,
                        groupMember = json.get("member")?.asString
                    )
                }
                "gjoin" -> {
                    // ts tolerates an explicit JSON null the same way ja does.
                    StructuredContent(
                        type = type, text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString,
                        inviteTs = json.get("ts")?.takeIf { !it.isJsonNull }?.asLong
                    )
                }
                "gavatar" -> {
                    StructuredContent(
                        type = type, text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString,
                        groupAvatarEmoji = json.get("gem")?.asString,
                        groupAvatarColor = json.get("gcol")?.asString,
                        groupAvatarPhoto = json.get("gph")?.asString
                    )
                }
                "gleave" -> {
                    StructuredContent(
                        type = type, text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString
                    )
                }
                "grename" -> {
                    // The group's new name is read from "name", the same key gadd and gnew use for
                    // gname.
                    StructuredContent(
                        type = type, text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                        replyToId = null, replyToPreview = null, replyToSender = null,
                        groupId = json.get("gid")?.asString,
                        groupName = json.get("name")?.asString
                    )
                }
                else -> StructuredContent(
                    type = "noop", text = null, mid = null, emoji = null, receiptStatus = null, forwardedFrom = null,
                    replyToId = null, replyToPreview = null, replyToSender = null
                )
            }
        } catch (_: Exception) {
            // Any failure in parsing or in type conversion, such as a string where a number is
            // expected, gives null, the same result as input that is not JSON.
            null
        }
    }

    /**
     * Builds a structured reply payload.
     */
    private fun buildReplyPayload(
        text: String,
        replyToId: String?,
        replyToText: String?,
        replyToSender: String?,
        viewOnce: Boolean = false
    ): String {
        // Missing reply text or sender become empty strings, so the parser later sees "" rather
        // than null; replyToId is written as given. For example, text "hi", id "m1", no reply text
        // and sender "bob" gives rt with id "m1", t "" and s "bob".
        return gson.toJson(
            mutableMapOf<String, Any?>(
                "_t" to "r",
                "text" to text,
                "rt" to mapOf(
                    "id" to replyToId,
                    "t" to (replyToText ?: ""),
                    "s" to (replyToSender ?: "")
                )
            ).also {
                // vo is written only when true; an absent key reads back as false in
                // parseStructuredContent, so both cases parse the same way.
                if (viewOnce) it["vo"] = true
            }
        )
    }

    /*
     * Sends encrypted control payloads to a contact through a direct P2P channel, sealed server
     * delivery or an offline queue, and sets up per-contact delivery tokens by polling. The session is
     * encrypted and saved under a per-contact lock, and the route is chosen only after that lock is
     * released. Whether a KEM ciphertext is present, whether server fallback is on, and whether a
     * delivery token is stored decide if the envelope is sent now or queued.
     */

    private suspend fun sendControlMessage(contactId: String, payload: String) {
        val myKey      = securePrefs.dilithiumPublicKey ?: error("No identity key")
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
                api.sendSealedMessage(SendSealedRequest(contactId, envelopeHex, senderHint, clientId = messageId))
                return
            }
            // With server fallback off, a non-bootstrap envelope is queued and never sent to the
            // server here.
            if (!securePrefs.serverFallback) {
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
            try {
                sendToServer(contactId, envelopeHex, senderHint, clientId = messageId)
            } catch (e: Exception) {
                offlineQueue.enqueue(contactId, null, envelopeHex, messageId)
            }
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

    /*
     * Manages delivery tokens for sealed messaging: it sends envelopes that a per-contact token
     * authorizes, keeps a local pool of server-issued tokens topped up, and grants one of them to a
     * contact in a silent sealed message. sendDeliveryToken refills the pool, reserves a token, wraps
     * it in a JSON grant, builds the envelope under the contact's session lock and posts it by
     * recipient id. bootstrapDeliveryTokenAsync runs that grant on a background IO scope, guarded by a
     * thread-safe in-flight set and a cooldown map. sendToServer needs a token for the contact already
     * stored in the DAO.
     */
    /*
     * As a singleton, every injector shares one background scope, in-flight set and cooldown map, so
     * dedup and cooldown apply app-wide.
     */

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
                tokenBootstrapCooldownUntil[contactId] = System.currentTimeMillis() + TOKEN_BOOTSTRAP_COOLDOWN_MS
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
            deliveryTokenEnvelopeHex(contactId, myPubKey, inner)
        }
        val senderHint = computeSenderHint(contactId, myPubKey)
        // This send is addressed by recipient id, not by a delivery token, so it works before any
        // token for this contact is stored. silent is always true here.
        api.sendSealedMessage(
            SendSealedRequest(
                recipientId = contactId,
                messageCiphertext = envelope,
                hs = senderHint,
                clientId = clientId,
                silent = true,
            ),
        )
        Log.d("MessengerRepo", "Delivery token sent to ${contactId.take(8)}")
    }

    /*
     * Exchanges per-contact delivery tokens and keeps them in the database through the delivery token
     * DAO. Incoming grant and revoke messages are turned into DAO writes. An unsolicited grant sets
     * off a background reply on the repository's IO scope. The bootstrap and check functions each read
     * one snapshot of the contact list. Sender hints come from the crypto provider, using a contact's
     * stored public key together with our identity key.
     */

    /** Handle incoming token grant or revoke: store the token, auto-reply unless it already was a reply */
    private suspend fun handleDeliveryToken(
        parsed: StructuredContent, contactId: String
    ) {
        val json = parsed.json ?: return
        val tokenStr = json.get("token")?.asString ?: return
        // A missing action counts as a grant, so a message holding only a token is stored as a
        // grant.
        val action = json.get("action")?.asString ?: "grant"

        if (action == "revoke") {
            deliveryTokenDao.revokeTokensForContact(contactId)
            Log.d(TAG, "Delivery token revoked by ${contactId.take(8)}")
            return
        }

        // Actions other than revoke and grant are ignored, without storing the token.
        if (action != "grant") return

        val now = System.currentTimeMillis()
        val entity = DeliveryTokenEntity(
            id = UUID.randomUUID().toString(),
            contactId = contactId,
            token = tokenStr,
            receivedAt = now,
        )
        deliveryTokenDao.insertReceivedToken(entity)

        // An absent or JSON-null reply counts as false; the auto-reply passes true, so two peers
        // answer each other only once.
        val isReply = json.get("reply")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        Log.d(TAG, "Received delivery token from ${contactId.take(8)} (reply=$isReply)")

        // Answer with our own token unless this grant was itself a reply
        if (!isReply) {
            // The reply is launched without waiting, so this function returns before the send
            // finishes and any send failure never reaches the caller.
            bgScope.launch { autoDeliveryToken(contactId) }
        }
    }

    /** Send a delivery token to every contact that has not been issued one yet. */
    suspend fun ensureDeliveryTokensForAllContacts() {
        try {
            // first() takes a single emission of the contact flow instead of observing further
            // changes.
            val contacts = db.contactDao().getAll().first()
            for (contact in contacts) {
                val existing = deliveryTokenDao.getIssuedTokenForContact(contact.contactId)
                if (existing == null) {
                    // The inner try lets the loop go on to the remaining contacts when one send
                    // fails.
                    try {
                        sendDeliveryToken(contact.contactId)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to send delivery token to ${contact.contactId.take(8)}: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to bootstrap delivery tokens: ${e.message}")
        }
    }

    /** Check if there are any contacts that are missing an issued or received delivery token. */
    suspend fun hasContactsWithoutTokens(): Boolean {
        return try {
            val contacts = db.contactDao().getAll().first()
            // A contact missing a token in either direction makes the result true; any exception
            // yields false.
            contacts.any { contact ->
                deliveryTokenDao.getTokenForContact(contact.contactId) == null ||
                    deliveryTokenDao.getIssuedTokenForContact(contact.contactId) == null
            }
        } catch (e: Exception) { false }
    }

    /** Compute the sender hint for a contact from the peer binding with our identity key. */
    private suspend fun computeSenderHint(contactId: String, myIdentityKey: String): String? {
        return try {
            val contact = db.contactDao().getById(contactId)
            val peerKey = contact?.publicKey ?: run {
                Log.w(TAG, "computeSenderHint: no public key for ${contactId.take(8)}")
                // This returns null from computeSenderHint itself, not just from the run block.
                return null
            }
            val binding = crypto.computePeerBinding(myIdentityKey, peerKey)
            crypto.computeSenderHint(binding, myIdentityKey)
        } catch (e: Exception) {
            Log.e(TAG, "computeSenderHint failed for ${contactId.take(8)}: ${e.message}")
            null
        }
    }

    /*
     * Keeps the local database and secure preferences in step with message and call events for each
     * contact's conversation. A received message first gets a delivered receipt, and only while its
     * contact's chat is open does it go on to anchor the self-destruct timer and, with read receipts
     * on, become READ. Call events are stored as message rows and then pass through
     * updateConversation, the shared path that refreshes a conversation summary and honours the
     * hidden-thread set in secure preferences. The remaining helpers normalise timestamps and media
     * URIs for callers.
     */

    // ── Delivery receipts ──────────────────────────────────────────────────────

    /**
     * Always sends a "d" (delivered) receipt for a received message. If the chat
     * is currently open, the self-destruct timer is anchored; if Read Receipts
     * are also on, the message is marked READ and an "r" receipt is sent too.
     */
    private suspend fun deliveredAndMaybeRead(contactId: String, messageId: String) {
        // Sent before the open-chat check, so every received message is acknowledged even when its
        // chat is closed; the silent wrapper keeps a failed send from stopping the steps below.
        sendDeliveryReceiptSilent(contactId, messageId, "d")

        if (contactId != openChatId) return
        // Chat is open: the user is viewing it, so the timer starts now (stored
        // locally). This runs regardless of the Read Receipts setting.
        db.messageDao().anchorSelfDestructForMessage(messageId, System.currentTimeMillis())
        // The timer is already anchored by this point, so with read receipts off the message still
        // starts its countdown but keeps its status and sends no "r".
        if (!securePrefs.readReceipts) return

        // The local status changes before the "r" receipt goes out, so a failed send still leaves
        // the message READ on this device.
        db.messageDao().updateStatus(messageId, "READ")
        sendDeliveryReceiptSilent(contactId, messageId, "r")
    }

    private suspend fun sendDeliveryReceiptSilent(contactId: String, messageId: String, status: String) {
        try {
            sendDeliveryReceipt(contactId, messageId, status)
        } catch (e: Exception) {
            // Only Exception is caught, and just the first eight characters of the id reach the
            // log.
            Log.w("MessengerRepo", "Failed to send delivery receipt for ${messageId.take(8)}", e)
        }
    }

    // ── Call events (persisted to conversation) ────────────────────────────────

    /**
     * Insert a call-event row into the conversation (CALL_EVENT type). `made`/`declined`
     * are outgoing-side records (isSent = true); `received`/`missed` are incoming
     * (isSent = false). Only `missed` bumps the unread badge.
     */
    suspend fun insertCallEvent(
        contactId: String,
        callType: String,          // "made" | "received" | "missed" | "declined"
        durationSecs: Long,
        isVideo: Boolean,
    ) {
        // One value serves as both the row timestamp and the conversation time, so the two always
        // match.
        val now = System.currentTimeMillis()
        val payload = com.google.gson.JsonObject().apply {
            addProperty("type", callType)
            addProperty("duration", durationSecs)
            addProperty("isVideo", isVideo)
        }.toString()

        // senderId holds the contact for both directions and isSent marks the side: "declined"
        // gives true, while an unknown type gives false, the generic preview, no unread bump and
        // no wake.
        val entity = MessageEntity(
            id             = UUID.randomUUID().toString(),
            contactId      = contactId,
            senderId       = contactId,
            content        = payload,
            timestamp      = now,
            isMe           = callType == "made" || callType == "declined",
            status         = "DELIVERED",
            messageType    = "CALL_EVENT",
        )
        db.messageDao().insert(entity)

        val preview = when (callType) {
            "missed"   -> "📞 Missed call"
            "received" -> "📞 Incoming call"
            "made"     -> "📞 Outgoing call"
            "declined" -> "📞 Declined call"
            else       -> "📞 Call"
        }
        // Only `missed` counts toward the badge; `received` and `missed` both
        // wake a hidden thread. `made`/`declined` never affect unread or visibility.
        updateConversation(
            contactId, preview, now,
            callType == "missed",
            wakeFromHidden = callType == "received" || callType == "missed",
        )
    }

    // ── Internal helpers ───────────────────────────────────────────────────────

    /**
     * Inserts/updates the conversation summary after a message is sent or received.
     * [incrementUnread] should be true when an incoming message arrives from a peer.
     */
    private suspend fun updateConversation(
        contactId: String,
        lastMessage: String,
        timestamp: Long,
        incrementUnread: Boolean,
        wakeFromHidden: Boolean = incrementUnread,
    ) {
        val contactEntity = db.contactDao().getById(contactId)
        // The title is the peer's resolved profile name, then username; without
        // a contact, the existing stored title is kept.
        val existing = db.conversationDao().getById(contactId)
        // With a contact that has no resolved display name and username "ana", the title is "ana";
        // with no contact and no stored row it is null.
        val displayName = contactEntity
            ?.let { resolveProfile(it).displayName ?: it.username }
            ?: existing?.contactName

        // An existing count of 3 becomes 4 when incrementUnread is true, and a thread with no row
        // starts from 0.
        val existingUnread = existing?.unreadCount ?: 0

        // Unhide the thread when this turn should wake it.
        if (wakeFromHidden) securePrefs.unmarkConversationHidden(contactId)

        // A hidden thread (keyed by contactId) gets no conversation-row update;
        // the message rows were already inserted by the caller.
        if (contactId in securePrefs.hiddenConversationIds) return

        // Pin state, mute and the default self-destruct time are copied from the existing row so
        // they survive the update; a 150-character preview is stored as its first 99 characters plus
        // "…", 100 in total.
        db.conversationDao().upsert(
            ConversationEntity(
                contactId        = contactId,
                contactName      = displayName,
                lastMessage      = truncatePreview(lastMessage),
                lastMessageTime  = timestamp,
                unreadCount      = if (incrementUnread) existingUnread + 1 else existingUnread,
                isPinned         = existing?.isPinned ?: false,
                defaultSelfDestructSecs = existing?.defaultSelfDestructSecs,
                isMuted          = existing?.isMuted ?: false,
                mutedUntil       = existing?.mutedUntil,
            )
        )
    }

    /**
     * Ensures every known contact that is not hidden has a conversation row.
     * Only inserts missing rows, so an existing thread is never renamed.
     */
    private suspend fun ensureConversationsForContacts(contacts: List<ContactEntity>) {
        // The hidden set is read once, before the loop starts.
        val hidden = securePrefs.hiddenConversationIds
        for (contact in contacts) {
            // Rows that already exist are skipped before anything else, so an existing thread
            // keeps its title and state.
            if (db.conversationDao().getById(contact.contactId) != null) continue
            if (contact.contactId in hidden) continue
            // Title: the peer's profile displayName, then username, then the id prefix.
            val name = resolveProfile(contact).displayName ?: contact.username ?: contact.contactId.take(8)
            // lastMessageTime is set to when the contact was added, so a new empty thread sorts by
            // that moment.
            db.conversationDao().upsert(
                ConversationEntity(
                    contactId        = contact.contactId,
                    contactName      = name,
                    lastMessage      = null,
                    lastMessageTime  = contact.addedAt,
                    unreadCount      = 0,
                    isPinned         = false,
                )
            )
        }
    }

    /** Truncates preview text to [maxLen] characters, ending with an ellipsis when cut. */
    private fun truncatePreview(text: String, maxLen: Int = 100): String =
        if (text.length <= maxLen) text else text.take(maxLen - 1) + "…"

    /**
     * Parses a timestamp to epoch millis. Tries an ISO-8601 instant, an offset
     * date-time, a local date-time (space or 'T' separated, taken as UTC) and
     * finally epoch seconds or millis. On total failure returns `now` so the
     * value sorts as latest.
     */
    private fun parseTimestamp(isoString: String): Long {
        // Strict ISO instants such as "…T10:00:00Z" are handled here.
        try {
            // Try standard ISO first (handles 'Z' and standard ISO-8601)
            return Instant.parse(isoString).toEpochMilli()
        } catch (e: Exception) {
            val s = isoString.trim()
            try {
                // Covers an explicit offset such as "+02:00", which Instant.parse rejected.
                return java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli()
            } catch (e2: Throwable) {
                try {
                    // e.g. "2026-07-05 23:39:36.194300" — naive local instant
                    val normalized = s.replace(' ', 'T').removeSuffix("Z")
                    // The space becomes 'T' and any trailing Z is dropped, so LocalDateTime can
                    // parse the value; it is then read as UTC.
                    return java.time.LocalDateTime.parse(normalized)
                        .toInstant(java.time.ZoneOffset.UTC).toEpochMilli()
                } catch (e3: Throwable) {
                    try {
                        // Values below 10^12 are taken as seconds: 1700000000 becomes
                        // 1700000000000, while 1700000000000 is kept as millis.
                        val epoch = s.toLong()
                        // Handle seconds vs millis
                        return if (epoch < 1000000000000L) epoch * 1000 else epoch
                    } catch (e4: Throwable) {
                        // Only the first 40 characters of the input are logged.
                        Log.w("MessengerRepo", "parseTimestamp unrecognised '${s.take(40)}' — using now() so it sorts as latest")
                        return System.currentTimeMillis()
                    }
                }
            }
        }
    }

    private fun cacheImageIfNeeded(fileMime: String, fileUri: String?, fileId: String): String? {
        // Any MIME type with the "image/" prefix qualifies, such as "image/png"; a null URI skips
        // caching.
        if (fileMime.startsWith("image/") && fileUri != null) {
            try {
                val ext = extensionFromMime(fileMime)
                val extUri = Uri.parse(fileUri)
                return vaultRepo.copyToMediaCache(extUri, fileId, ext).toString()
            } catch (e: Exception) {
                Log.w("MessengerRepo", "Failed to cache sent image: ${e.message}")
            }
        }
        // Reached for non-images, a null URI or a failed copy, so the caller gets the original URI
        // string or null unchanged.
        return fileUri
    }

    /** Map an image MIME type to a file extension, ".img" if unknown. */
    internal fun extensionFromMime(mime: String): String = when {
        mime.contains("jpeg") || mime.contains("jpg") -> ".jpg"
        mime.contains("png") -> ".png"
        mime.contains("gif") -> ".gif"
        mime.contains("webp") -> ".webp"
        else -> ".img"
    }

    /**
     * Build a responder bootstrap session from a token bootstrap blob + peer's identity key.
     *
     * @param contactPublicKey Peer's identity key, used for the peerBinding.
     * @param myIdentityKey My identity key, used for the peerBinding.
     * @param bootstrapHex Hex-encoded JSON `{"kem":"..."}` from the peer.
     * @return JSON session string, or null on failure.
     */
    internal fun buildResponderBootstrapSession(
        contactPublicKey: String?,
        myIdentityKey: String,
        bootstrapHex: String,
    ): String? {
        // Require a non-empty KEM blob with a usable signed prekey — the actual prekey
        // secret is inlined into the returned session JSON below.
        val kemCipherText = extractKemCiphertext(bootstrapHex)
        if (kemCipherText.isNullOrBlank()) return null
        val signedPrekeySecret = securePrefs.signedPrekeySecret ?: run {
            Log.w("MessengerRepo", "Responder bootstrap: no signed prekey secret")
            return null
        }

        val now = Instant.now().toString()
        val peerBinding = contactPublicKey?.let {
            try {
                crypto.computePeerBinding(it, myIdentityKey)
            } catch (e: Exception) {
                Log.e("MessengerRepo", "computePeerBinding failed: ${e.message}")
                return null
            }
        }

        val rootKey = java.util.Base64.getEncoder().encodeToString(ByteArray(32))
        val sessionObj = JsonObject().apply {
            addProperty("version", 5)
            addProperty("rootKey", rootKey)
            // Responder: myRatchetKeyPair = our signed prekey (private only),
            // theirRatchetPublicKey = null.
            add("myRatchetKeyPair", JsonObject().apply {
                addProperty("publicKey", "")
                addProperty("privateKey", signedPrekeySecret.joinToString("") { "%02x".format(it) })
            })
            add("theirRatchetPublicKey", null)
            add("sendChainKey", null)
            addProperty("sendMessageNumber", 0)
            add("recvChainKey", null)
            addProperty("recvMessageNumber", 0)
            addProperty("previousSendCount", 0)
            add("skippedKeys", JsonObject())
            addProperty("needsRatchet", true)
            if (contactPublicKey != null) addProperty("theirIdentityKey", contactPublicKey)
            else add("theirIdentityKey", null)
            addProperty("establishedAt", now)
            addProperty("lastRatchetAt", now)
            if (peerBinding != null) addProperty("peerBinding", peerBinding)
            else add("peerBinding", null)
        }
        return sessionObj.toString()
    }

    /** Extract the "kem" field from a hex-encoded bootstrap blob. */
    private fun extractKemCiphertext(bootstrapHex: String): String? {
        return try {
            val bytes = hexToBytes(bootstrapHex)
            val json = String(bytes, Charsets.UTF_8)
            val obj = JsonParser.parseString(json).asJsonObject
            obj.get("kem")?.takeIf { !it.isJsonNull }?.asString
        } catch (e: Exception) {
            Log.w("MessengerRepo", "extractKemCiphertext failed: ${e.message}")
            null
        }
    }

    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        require(clean.length % 2 == 0) { "Invalid hex length" }
        val out = ByteArray(clean.length / 2)
        var i = 0
        while (i < clean.length) {
            val hi = Character.digit(clean[i], 16)
            val lo = Character.digit(clean[i + 1], 16)
            require(hi >= 0 && lo >= 0) { "Invalid hex char" }
            out[i / 2] = ((hi shl 4) + lo).toByte()
            i += 2
        }
        return out
    }

    /** Parse the stored JSON reactions map. */
    private fun parseReactions(json: String?): Map<String, List<String>> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            @Suppress("UNCHECKED_CAST")
            val raw = gson.fromJson(json, Map::class.java) as Map<String, List<String>>
            raw
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /** Clear the decryption-attempt, session-setup, bootstrap and glare trackers. */
    fun clearDecryptAttempts() {
        messageDecryptAttempts.clear()
        contactSessionSetupUntil.clear()
        sessionSetupSuppressCounts.clear()
        sessionSetupStickyMsgIds.clear()
        profileKeyBootstrapNextAt.clear()
        profileKeyBootstrapAttempts.clear()
        tokenBootstrapCooldownUntil.clear()
        glareKeeperSuppressCounts.clear()
        glareResentContacts.clear()
        glareObservedContacts.clear()
    }

    // ---- Domain-model converters ----

    /** The domain forms the Flow and collector helpers beside this class map rows to. */
    internal fun toDomain(e: ContactEntity): Contact = e.toDomain()
    internal fun toDomain(e: MessageEntity): Message = e.toDomain()

    private fun ContactEntity.toDomain(): Contact {
        val profile = resolveProfile(this)
        // Without an avatar emoji, point at the API avatar endpoint for the photo.
        val effectiveAvatarPhotoUrl = if (!profile.avatarEmoji.isNullOrEmpty()) null
            else "/api/v1/auth/avatar/$contactId/photo"
        return Contact(
            id = contactId,
            contactId = contactId,
            publicKey = publicKey,
            displayName = profile.displayName,
            addedAt = addedAt,
            isVerified = isVerified,
            isOnHold = isOnHold,
            username = username,
            avatarEmoji = profile.avatarEmoji,
            avatarColor = profile.avatarColor,
            avatarUrl = effectiveAvatarPhotoUrl,
            walletAddress = walletAddress,
            isBlocked = isBlocked,
        )
    }

    /**
     * Decrypt a contact's sealed profile blob and return its identity fields.
     * Returns null fields if either the blob or the key is missing, or if
     * decryption or parsing fails.
     */
    fun resolveProfile(c: ContactEntity): ResolvedProfile {
        val sealed = c.encryptedProfile ?: return ResolvedProfile(null, null, null)
        val key = c.profileKey ?: return ResolvedProfile(null, null, null)
        return try {
            // decryptProfileBlob takes the sealed blob as base64.
            val sealedB64 = Base64.encodeToString(sealed, Base64.NO_WRAP)
            val clearBytes = crypto.decryptProfileBlob(sealedB64, key) ?: return ResolvedProfile(null, null, null)
            val obj = JsonParser.parseString(String(clearBytes, Charsets.UTF_8)).asJsonObject
            ResolvedProfile(
                displayName = obj.get("display_name")?.takeIf { !it.isJsonNull }?.asString,
                avatarEmoji = obj.get("avatar_emoji")?.takeIf { !it.isJsonNull }?.asString,
                avatarColor = obj.get("avatar_color")?.takeIf { !it.isJsonNull }?.asString,
            )
        } catch (e: Exception) {
            Log.w("MessengerRepo", "resolveProfile failed for ${c.contactId.take(8)}: ${e.message}")
            ResolvedProfile(null, null, null)
        }
    }

    private fun MessageEntity.toDomain(): Message {
        // Defensive enum parsing — unknown values fall back to defaults.
        val safeStatus = try { MessageStatus.valueOf(status) } catch (e: Exception) { MessageStatus.SENT }
        val safeType = try { MessageType.valueOf(messageType) } catch (e: Exception) { MessageType.TEXT }
        return Message(
            id = id,
            contactId = contactId,
            senderId = senderId,
            content = content ?: "",
            timestamp = timestamp,
            isMe = isMe,
            status = safeStatus,
            messageType = safeType,
            isP2P = isP2P,
            selfDestructSecs = selfDestructSecs,
            replyToId = replyToId,
            replyToText = replyToText,
            replyToSender = replyToSender,
            forwardedFrom = forwardedFrom,
            edited = edited,
            viewOnce = viewOnce,
            viewOnceOpened = viewOnceOpened,
            reactions = parseReactions(reactions),
            fileId = fileId,
            fileName = fileName,
            fileSize = fileSize,
            fileUri = fileUri,
            fileMime = fileMime,
            fileKey = fileKey,
            isPinned = isPinned,
        )
    }
    /** Mark a message pinned/unpinned. */
    suspend fun setMessagePinned(messageId: String, pinned: Boolean) {
        db.messageDao().setPinned(messageId, pinned)
    }

    /**
     * Mark a view_once message as opened and delete its local file (best-effort).
     * Does nothing if the message is missing, not view-once, or already opened.
     */
    suspend fun markViewOnceOpened(messageId: String) {
        val localPath = db.withTransaction {
            val entity = db.messageDao().getById(messageId) ?: return@withTransaction null
            if (!entity.viewOnce || entity.viewOnceOpened) return@withTransaction null
            val path = entity.fileUri
            // The row stays as "opened", its text and file gone. MessageDao.markViewOnceOpened
            // matches only rows that carry a timer and leaves viewOnceOpened unset, so the opened
            // copy is written here.
            db.messageDao().insert(entity.copy(content = null, fileUri = null, status = "opened", viewOnceOpened = true))
            path
        } ?: return
        // File delete happens outside the transaction; the stored value is a file:// URI.
        runCatching { File(Uri.parse(localPath).path!!).takeIf { it.exists() }?.delete() }
    }

    /** Flow of pinned messages in a single conversation. */
    fun observePinnedMessages(contactId: String): Flow<List<Message>> =
        PinnedMessagesMappedFlow(db.messageDao().observePinned(contactId), this)

    data class GroupDetail(
        val group: Group,
        /** Member id -> display name. */
        val memberNames: Map<String, String>,
        /** Member id -> [MemberAvatar]. */
        val memberAvatars: Map<String, MemberAvatar>,
        val memberCount: Int,
    )

    /*
     * Groups the data shapes a messenger repository uses: private records for wire data and decrypt
     * bootstrapping, and public value types for invites, media counts, avatars and profiles.
     */

    private data class SealedBootstrap(
        val candidate: SenderCandidate,
        val result: RatchetDecryptResult,
    )
    /**
     * Wire form of a group invite with short field names. Every field has a default, so an
     * instance built with no arguments has version 1, null strings and a zero timestamp.
     * GroupInvite carries the same data under full names with non-null strings.
     */
    private data class GroupInviteWire(
        val v: Int = 1,
        val ih: String? = null,
        val g: String? = null,
        val n: String? = null,
        val ts: Long = 0L,
    )
    data class MediaCounts(val images: Int, val files: Int, val links: Int)
    data class GroupInvite(
        val version: Int,
        val inviterHash: String,
        val groupId: String,
        val groupName: String,
        val ts: Long,
    )

    /**
     * One flat record for every kind of structured message. The type field tells which nullable
     * fields apply, and the rest stay null. viewOnce stays false unless it is set.
     */
    internal class StructuredContent(
        val type: String,
        val text: String? = null,
        val mid: String? = null,
        val emoji: String? = null,
        val receiptStatus: String? = null,
        val forwardedFrom: String? = null,
        val replyToId: String? = null,
        val replyToPreview: String? = null,
        val replyToSender: String? = null,
        val fileId: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val fileMime: String? = null,
        val fileKey: String? = null,
        val videoThumbBase64: String? = null,
        val mediaKey: String? = null,
        val json: JsonObject? = null,
        val viewOnce: Boolean = false,
        val groupId: String? = null,
        val gmid: String? = null,
        val groupName: String? = null,
        val groupMembers: List<String>? = null,
        val groupMember: String? = null,
        val groupCreatedBy: String? = null,
        val groupCreatedAt: Long? = null,
        val joinApproval: Boolean? = null,
        val inviteTs: Long? = null,
        val groupAvatarEmoji: String? = null,
        val groupAvatarColor: String? = null,
        val groupAvatarPhoto: String? = null,
    )
    data class MemberAvatar(
        val emoji: String?,
        val color: String?,
        // Photo avatar URL.
        val photoUrl: String?,
    )
    // A contact's display name and avatar fields.
    data class ResolvedProfile(
        val displayName: String?,
        val avatarEmoji: String?,
        val avatarColor: String?,
    )
}
