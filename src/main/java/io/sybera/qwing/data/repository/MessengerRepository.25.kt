/*
 * Keeps a contact's local conversation state in the database consistent with receipts, the offline
 * queue and the server. Marking as read clears the unread count and anchors self-destruct timers.
 * If read receipts are enabled, it also sends receipts for recent incoming messages. Deleting a
 * message recomputes the conversation preview from whatever message is now newest. Deleting a
 * conversation clears its messages and row, hides it in prefs and drops its queued outbound
 * messages. Acknowledgements and presence checks go straight to the API.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.OfflineQueue
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.AckRequest
import io.sybera.qwing.data.remote.QwingApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Excerpt of MessengerRepository: this part shows the member functions that mark messages as read,
// toggle a conversation pin, delete messages and conversations, acknowledge messages and check presence.
// Members used here, declared elsewhere in the class:
// private suspend fun sendDeliveryReceiptSilent(contactId: String, messageId: String, status: String)
// private fun truncatePreview(s: String, i: Int = ...): String
@Singleton
class MessengerRepository @Inject constructor(
    private val api: QwingApi,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val offlineQueue: OfflineQueue
) {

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

}
