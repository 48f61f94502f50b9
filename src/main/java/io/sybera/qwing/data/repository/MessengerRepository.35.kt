/*
 * Keeps the local database and secure preferences in step with message and call events for each
 * contact's conversation. A received message first gets a delivered receipt, and only while its
 * contact's chat is open does it go on to anchor the self-destruct timer and, with read receipts
 * on, become READ. Call events are stored as message rows and then pass through
 * updateConversation, the shared path that refreshes a conversation summary and honours the
 * hidden-thread set in secure preferences. The remaining helpers normalise timestamps and media
 * URIs for callers.
 */
package io.sybera.qwing.data.repository

import android.net.Uri
import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.ConversationEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessengerRepository @Inject constructor(
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val vaultRepo: VaultRepository,
) {
    // Contact id of the chat currently open on screen, or null.
    @Volatile
    private var openChatId: String? = null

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
            messageId      = UUID.randomUUID().toString(),
            senderId       = contactId,
            recipientId    = null,
            content        = payload,
            timestamp      = now,
            isSent         = callType == "made" || callType == "declined",
            deliveryStatus = "DELIVERED",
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

        // Pin state and the default self-destruct time are copied from the existing row so they
        // survive the update; a 150-character preview is stored as its first 99 characters plus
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
}
