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
package io.sybera.qwing.data.repository

import android.os.SystemClock
import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.ConversationEntity
import io.sybera.qwing.data.local.entity.GroupEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.remote.PendingMessageDto
import io.sybera.qwing.domain.model.Conversation
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

@Singleton
class MessengerRepository @Inject constructor(
    private val db: QwingDatabase,
) {
    /**
     * Per-message decrypt-attempt counter. Keyed by pendingMessage.id so
     * a retry from another drain pass continues the same counter.
     */
    private val messageDecryptAttempts = ConcurrentHashMap<String, Int>()

    /**
     * Per-contact "session-setup in flight" window. While armed, the
     * repository will *suppress* inserting the ⚠ placeholder for any
     * contact that's still in this window.
     *
     * Storage: ConcurrentHashMap keyed by sender id → elapsedRealtime
     * timestamp when the window expires.
     */
    private val contactSessionSetupUntil = ConcurrentHashMap<String, Long>()
    /**
     * Counts suppressed permanent failures per sender, or per message id when no sender is known.
     * Nothing here resets it, so the budget is shared by every message from that sender.
     */
    private val sessionSetupSuppressCounts = ConcurrentHashMap<String, Int>()

    /**
     * Message ids tagged "sticky". When a sticky message subsequently
     * FAILS permanently, we suppress the ⚠ and ack without a placeholder.
     */
    private val sessionSetupStickyMsgIds: MutableSet<String> =
        java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private companion object {
        // Decrypt attempts per message before a failure is treated as permanent.
        const val MAX_DECRYPT_ATTEMPTS = 3
        // Maximum number of suppressed decrypt failures per sender. Beyond
        // this a run of failures is a persistent wedge, not glare.
        const val SESSION_SETUP_SUPPRESS_BUDGET = 8
    }

    // ── Sync ────────────────────────────────────────────────────────────────

    private suspend fun handleDecryptFailure(
        msg: PendingMessageDto,
        ackIds: MutableList<String>,
        myIdentityKey: String,
        contactsCache: Map<String, ContactEntity>,
    ) {
        // merge returns the updated count, so the first failure yields 1. With a limit of 3,
        // attempts 1 and 2 return without acking and the message stays queued. The third attempt
        // goes on to the permanent-failure handling.
        val n = messageDecryptAttempts.merge(msg.id, 1) { old, new -> old + new } ?: 1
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
            val count = sessionSetupSuppressCounts.merge(key, 1) { a, b -> a + b } ?: 1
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
            val seen = db.messageDao()
            // The row reuses the message id, so a redelivered failure lands on the same id rather
            // than creating a second placeholder. A createdAt that parses to 0 or less falls back
            // to the current time.
            seen.insertIfAbsent(
                MessageEntity(
                    id = msg.id,
                    contactId = sender,
                    senderId = sender,
                    content = "⚠ Couldn't decrypt this message",
                    timestamp = parseTimestamp(msg.createdAt).let { if (it > 0) it else System.currentTimeMillis() },
                    isFromMe = false,
                    status = "READ",
                    type = "TEXT",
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
}
